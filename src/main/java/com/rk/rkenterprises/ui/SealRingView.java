/*
 * Draws a faint full-circle track and, on top of it, a rounded blue arc whose sweep follows
 * progress, starting at the top and running clockwise. draw() creates and starts an animator that
 * drives setProgress from 0 to 1 after a delay. It returns that animator so the caller can cancel
 * it or listen to it.
 */
package com.rk.rkenterprises.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

/** Blue ring that completes once. */
public class SealRingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    /**
     * Fraction of a full turn; 0.25 sweeps 90 degrees.
     */
    private float progress;

    public SealRingView(Context c) { this(c, null); }
    public SealRingView(Context c, AttributeSet a) {
        super(c, a);
        float d = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(3f * d);
        track.setColor(Color.argb(31, 255, 255, 255));
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(3f * d);
        ring.setStrokeCap(Paint.Cap.ROUND);
        ring.setColor(Color.parseColor("#60A5FA"));
    }

    public void setProgress(float p) { progress = p; invalidate(); }

    /** Draw and run the ring to completion (0 to 1) with a gentle cubic. */
    public ValueAnimator draw(long delayMs, long durationMs) {
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setStartDelay(delayMs);
        a.setDuration(durationMs);
        // These control points give a slow start and a slow finish with a faster middle.
        a.setInterpolator(new PathInterpolator(0.65f, 0f, 0.35f, 1f));
        a.addUpdateListener(u -> setProgress((float) u.getAnimatedValue()));
        a.start();
        return a;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pulls the oval in by the stroke width so the stroke, which is centred on the path, is
        // not clipped at the view edges.
        float inset = track.getStrokeWidth();
        box.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(box, track);
        if (progress > 0f) {
            // An angle of -90 puts the arc's start at twelve o'clock.
            canvas.drawArc(box, -90f, 360f * progress, false, ring);
        }
    }
}

/*
 * Draws a yellow band crossed by dark diagonal stripes and scrolls them sideways by redrawing
 * itself on each animation frame while it is shown. offset grows with the time between frames, and
 * last holds the previous frame's time, with 0 meaning there is no previous frame, so a resumed
 * animation does not jump.
 */
package com.rk.rkenterprises.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Animated yellow/dark diagonal construction tape. */
public class ConstructionTapeView extends View {
    private final Paint yellow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stripe = new Path();
    private float offset = 0f;
    private long last = 0;

    public ConstructionTapeView(Context c) { this(c, null); }

    public ConstructionTapeView(Context c, AttributeSet a) {
        super(c, a);
        yellow.setColor(0xFFF4B63F);
        dark.setColor(0xFF1F2937);
    }

    @Override protected void onDraw(Canvas canvas) {
        int h = getHeight(), w = getWidth();
        if (w == 0 || h == 0) return;
        float sw = h * 2.2f; // stripe width
        canvas.drawRect(0, 0, w, h, yellow);
        // offset modulo the stripe period (two stripe widths) keeps the first stripe starting left
        // of the view edge.
        float start = -sw * 2 + (offset % (sw * 2));
        for (float x = start; x < w + sw; x += sw * 2) {
            stripe.reset();
            stripe.moveTo(x, h);
            stripe.lineTo(x + h, 0);
            stripe.lineTo(x + h + sw, 0);
            stripe.lineTo(x + sw, h);
            stripe.close();
            canvas.drawPath(stripe, dark);
        }
        // Animate only while visible, and honour the system animators-disabled
        // setting (the tape stays static then)
        if (!isShown() || !ValueAnimator.areAnimatorsEnabled()) {
            last = 0;
            return;
        }
        long now = System.currentTimeMillis();
        // 0.035 px per ms times density is about 35dp per second.
        if (last != 0) offset += (now - last) * 0.035f * getResources().getDisplayMetrics().density;
        last = now;
        postInvalidateOnAnimation();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Clearing last makes the next frame start timing afresh.
        last = 0;
        if (visibility == VISIBLE) {
            invalidate(); // restart the animation loop
        }
    }
}

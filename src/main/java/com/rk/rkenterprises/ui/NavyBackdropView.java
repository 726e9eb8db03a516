/*
 * Draws a decorative backdrop: a grid that fades from top to bottom, a blue radial glow whose
 * centre sits past the top-right corner, and an optional two-layer skyline with lit windows that
 * fade in and out. The building, window and antenna shapes are set in a 600x160 design space and
 * are scaled to the view's width and skyline height on every draw. onSizeChanged builds the
 * size-dependent shaders. A looping animator, started on attach and cancelled on detach, writes
 * the shared time value. onDraw reads that value to work out each window's opacity.
 */
package com.rk.rkenterprises.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Navy grid + blue glow + skyline with twinkling lit windows.
 */
public class NavyBackdropView extends View {

    // [x, y, w, h] in a 600x160 coordinate space.
    private static final float[][] BACK = {
        {10,70,46,90},{62,40,38,120},{108,88,52,72},{168,30,30,130},{204,62,58,98},
        {270,46,40,114},{318,80,50,80},{376,24,36,136},{420,66,56,94},{484,50,42,110},{534,84,60,76}
    };
    /**
     * Drawn after BACK, so these darker blocks overlap it; the last entry spans x 226 to 236, and
     * its centre at 231 is where the antenna line stands.
     */
    private static final float[][] FRONT = {
        {0,104,70,56},{78,86,44,74},{130,112,64,48},{202,92,40,68},{250,108,72,52},
        {330,96,46,64},{384,114,66,46},{458,90,42,70},{508,106,92,54},{226,58,10,34}
    };
    /**
     * Same design units as the buildings; on a 1200 px wide view sx is 2, so a 6-unit window
     * becomes 12 px wide.
     */
    private static final float[][] WINDOWS = {
        {70,52,6,6},{84,52,6,6},{70,66,6,6},{176,42,5,6},{186,42,5,6},{176,56,5,6},
        {186,70,5,6},{280,58,6,6},{294,58,6,6},{280,72,6,6},{384,36,5,6},{396,36,5,6},
        {384,50,5,6},{396,64,5,6},{494,62,6,6},{508,62,6,6},{494,76,6,6},{120,100,6,6},
        {438,80,6,6},{336,92,6,6}
    };
    /**
     * Chosen by i % 3 and subtracted from time, so neighbouring windows sit a quarter cycle apart
     * in their blink.
     */
    private static final float[] PHASE = {0.09f, 0.34f, 0.59f};

    private final Paint gridPaint = new Paint();
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint antennaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Written by the animator's update listener and read by onDraw.
     */
    private float time; // 0..1 over one 7s cycle
    private ValueAnimator twinkle;
    private boolean showSkyline = true;
    /**
     * Converted to pixels with density in onDraw and capped at the view height there.
     */
    private float skylineHeightDp = 150f;
    private final float density;

    public NavyBackdropView(Context c) { this(c, null); }

    public NavyBackdropView(Context c, AttributeSet a) {
        super(c, a);
        density = getResources().getDisplayMetrics().density;
        // Keeps grid lines at least one pixel wide; at density 1 the product 0.6 is raised to 1.
        gridPaint.setStrokeWidth(Math.max(1f, density * 0.6f));
        backPaint.setColor(Color.argb(23, 148, 163, 184));
        frontPaint.setColor(Color.argb(115, 2, 6, 23));
        antennaPaint.setColor(Color.argb(64, 148, 163, 184));
        antennaPaint.setStrokeWidth(2f);
        windowPaint.setColor(Color.parseColor("#FCD34D"));
    }

    public void setShowSkyline(boolean show) { showSkyline = show; invalidate(); }
    public void setSkylineHeightDp(float dp) { skylineHeightDp = dp; invalidate(); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Decorative layer: only takes exact sizes, otherwise measures as 0.
        int wm = MeasureSpec.getMode(wSpec), hm = MeasureSpec.getMode(hSpec);
        setMeasuredDimension(
                wm == MeasureSpec.EXACTLY ? MeasureSpec.getSize(wSpec) : 0,
                hm == MeasureSpec.EXACTLY ? MeasureSpec.getSize(hSpec) : 0);
    }

    /**
     * The gradients are in pixel coordinates tied to the current size, so they are rebuilt here
     * rather than allocated on every frame.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Grid fade top->bottom
        gridPaint.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{ Color.argb(20,148,163,184), Color.argb(14,148,163,184), Color.argb(0,148,163,184) },
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        // Radial blue glow at top-right
        glowPaint.setShader(new RadialGradient(w + 20f * density, -40f * density, 300f * density,
                new int[]{ Color.argb(90,59,130,246), Color.argb(0,59,130,246) },
                null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on each attach, so re-attaching restarts the cycle from 0.
        twinkle = ValueAnimator.ofFloat(0f, 1f);
        twinkle.setDuration(7000);
        twinkle.setRepeatCount(ValueAnimator.INFINITE);
        twinkle.setInterpolator(new LinearInterpolator());
        // Only the windows change with time, so with the skyline hidden the ticks update time
        // without redrawing.
        twinkle.addUpdateListener(a -> { time = (float) a.getAnimatedValue(); if (showSkyline) invalidate(); });
        twinkle.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the infinite repeat so nothing keeps invalidating a detached view.
        if (twinkle != null) twinkle.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // grid
        float s = 36f * density;
        // Lines fall every 36 dp starting at 0; the far edge gets a line only when the size is an
        // exact multiple.
        for (float x = 0; x <= w; x += s) canvas.drawLine(x, 0, x, h, gridPaint);
        for (float y = 0; y <= h; y += s) canvas.drawLine(0, y, w, y, gridPaint);
        // glow
        canvas.drawRect(0, 0, w, h, glowPaint);

        if (!showSkyline) return;

        // On a view shorter than the requested height, the skyline fills the whole height and is
        // squashed vertically.
        float skylineH = Math.min(skylineHeightDp * density, h);
        float sx = w / 600f;
        float sy = skylineH / 160f;
        // Design y 160 maps to h, so the buildings stand on the bottom edge.
        float originY = h - skylineH;

        for (float[] r : BACK) {
            float left = r[0] * sx, top = originY + r[1] * sy;
            canvas.drawRect(left, top, left + r[2] * sx, top + r[3] * sy, backPaint);
        }
        for (float[] r : FRONT) {
            float left = r[0] * sx, top = originY + r[1] * sy;
            canvas.drawRect(left, top, left + r[2] * sx, top + r[3] * sy, frontPaint);
        }
        // antenna
        float ax = 231f * sx;
        canvas.drawLine(ax, originY + 58f * sy, ax, originY + 44f * sy, antennaPaint);

        // lit windows — every fourth window twinkles more slowly
        for (int i = 0; i < WINDOWS.length; i++) {
            // Windows 3, 7, 11, 15 and 19 advance at 7/9 of the base rate.
            float speed = (i % 4 == 3) ? 0.7777778f : 1f; // per-window speed factor
            // Adding 1 keeps the value non-negative before the modulo, because every phase is
            // below 1; at time 0 with phase 0.34, cyc is 0.66.
            float cyc = ((time * speed) + 1f - PHASE[i % 3]) % 1f;
            float op;
            // The window is off until 0.12, fades in by 0.22, stays full until 0.70, fades out by
            // 0.82, then is off. For example, cyc 0.76 gives 1 - 0.06/0.12 = 0.5.
            if (cyc < 0.12f) op = 0f;
            else if (cyc < 0.22f) op = (cyc - 0.12f) / 0.10f;
            else if (cyc < 0.70f) op = 1f;
            else if (cyc < 0.82f) op = 1f - (cyc - 0.70f) / 0.12f;
            else op = 0f;
            // Fully dark windows are skipped rather than drawn with alpha 0.
            if (op <= 0f) continue;
            // Full opacity maps to alpha 191 (0.75 × 255 = 191.25, truncated); op 0.5 gives 95.
            windowPaint.setAlpha((int) (op * 0.75f * 255f));
            float[] r = WINDOWS[i];
            float left = r[0] * sx, top = originY + r[1] * sy;
            canvas.drawRect(left, top, left + r[2] * sx, top + r[3] * sy, windowPaint);
        }
    }
}

/*
 * Custom View that draws a grouped bar chart of inflow and outflow per period from a list of
 * ChartItem values. setChartData replaces the list and requests a redraw; onDraw draws the legend
 * first, then either an empty-state message or dashed grid lines and one green and one red bar per
 * item, scaled against the largest credit or debit. Paints and colors are built once in init,
 * which every constructor calls before any drawing.
 */
package com.rk.rkenterprises.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rk.rkenterprises.R;
import com.rk.rkenterprises.data.Models;

import java.util.ArrayList;
import java.util.List;

public class CashFlowChartView extends View {
    private List<Models.ChartItem> data = new ArrayList<>();
    private Paint paintGreen, paintRed, paintGrid, paintText, paintLegendText, paintEmpty;

    /**
     * Overwritten in init with resource colors, so these values hold only until the constructor
     * finishes.
     */
    private int colorInflow = Color.parseColor("#0F9D6B");
    private int colorOutflow = Color.parseColor("#E0474C");
    private int colorGrid = Color.parseColor("#E3E7EF");
    private int colorText = Color.parseColor("#98A1B3");
    private int colorLegend = Color.parseColor("#5A6478");

    public CashFlowChartView(Context context) {
        super(context);
        init();
    }

    public CashFlowChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CashFlowChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        colorInflow = ContextCompat.getColor(context, R.color.inflow_green);
        colorOutflow = ContextCompat.getColor(context, R.color.outflow_red);
        colorGrid = ContextCompat.getColor(context, R.color.border_subtle);
        colorText = ContextCompat.getColor(context, R.color.text_muted);
        colorLegend = ContextCompat.getColor(context, R.color.text_secondary);

        paintGreen = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGreen.setColor(colorInflow);
        paintGreen.setStyle(Paint.Style.FILL);

        paintRed = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRed.setColor(colorOutflow);
        paintRed.setStyle(Paint.Style.FILL);

        paintGrid = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGrid.setColor(colorGrid);
        // Sizes go through dpToPx so lines keep the same physical size on any screen density.
        paintGrid.setStrokeWidth(dpToPx(1));
        paintGrid.setStyle(Paint.Style.STROKE);
        // Dashes of 4dp drawn, 4dp gap, starting at phase 0.
        paintGrid.setPathEffect(new DashPathEffect(new float[]{dpToPx(4), dpToPx(4)}, 0));

        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(colorText);
        paintText.setTextSize(spToPx(11));
        paintText.setTextAlign(Paint.Align.CENTER);

        paintLegendText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLegendText.setColor(colorLegend);
        paintLegendText.setTextSize(spToPx(12));
        paintLegendText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        paintEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintEmpty.setColor(colorText);
        paintEmpty.setTextSize(spToPx(13));
        paintEmpty.setTextAlign(Paint.Align.CENTER);
    }

    public void setChartData(List<Models.ChartItem> newData) {
        // Null becomes an empty list; the given list is kept by reference, not copied.
        this.data = newData != null ? newData : new ArrayList<>();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        // Width or height is zero before layout, and nothing is drawn then.
        if (w == 0 || h == 0) return;

        // 1. Draw Legends at the Top
        float legendY = dpToPx(16);
        float dotRadius = dpToPx(5);
        float legendLeftMargin = dpToPx(16);

        // Inflow Legend Item
        canvas.drawCircle(legendLeftMargin, legendY - dpToPx(4), dotRadius, paintGreen);
        // legendY is the text baseline, so the dot is raised 4dp to sit level with the text.
        canvas.drawText("Inflow (Credits)", legendLeftMargin + dotRadius + dpToPx(7), legendY, paintLegendText);

        // Outflow Legend Item
        float outflowLegendX = legendLeftMargin + dpToPx(125);
        canvas.drawCircle(outflowLegendX, legendY - dpToPx(4), dotRadius, paintRed);
        canvas.drawText("Outflow (Debits)", outflowLegendX + dotRadius + dpToPx(7), legendY, paintLegendText);

        // The legend is drawn before this check, so it still shows with no data.
        if (data == null || data.isEmpty()) {
            canvas.drawText("No cashflow data available", w / 2f, h / 2f, paintEmpty);
            return;
        }

        // Chart layout margins
        float padTop = dpToPx(38);    // Leave space at the top for legend
        float padBottom = dpToPx(28); // Leave space at the bottom for month labels
        float padLeft = dpToPx(16);
        float padRight = dpToPx(16);

        // E.g. a 200dp tall view leaves 200 - 28 - 38 = 134dp for the bars.
        float chartHeight = h - padBottom - padTop;
        float chartWidth = w - padLeft - padRight;

        // Draw horizontal grid lines
        int gridSteps = 2;
        // gridSteps 2 gives three lines: top, middle and the baseline at padTop + chartHeight.
        for (int i = 0; i <= gridSteps; i++) {
            float y = padTop + (chartHeight / gridSteps) * i;
            canvas.drawLine(padLeft, y, w - padRight, y, paintGrid);
        }

        // Find max value for scaling bars
        double maxAmount = 1000; // Default scale baseline
        for (Models.ChartItem item : data) {
            if (item.credits > maxAmount) maxAmount = item.credits;
            if (item.debits > maxAmount) maxAmount = item.debits;
        }

        int count = data.size();
        // count is at least 1 here because the empty list returned above, so this never divides by
        // zero.
        float itemStep = chartWidth / count;
        // Bar width and gap scale with the slot width, capped in dp
        float barWidth = Math.min(dpToPx(14), itemStep * 0.32f);
        float barSpacing = Math.min(dpToPx(3), itemStep * 0.08f);

        // Label every n-th item so that month labels don't overlap
        float labelWidth = paintText.measureText("00 Mmm") + dpToPx(6);
        // E.g. labelWidth 45dp and itemStep 20dp give ceil(2.25) = 3, so every third item is
        // labelled.
        int labelStep = Math.max(1, (int) Math.ceil(labelWidth / itemStep));

        float cornerRadius = dpToPx(5);

        for (int i = 0; i < count; i++) {
            Models.ChartItem item = data.get(i);
            // Center of the i-th equal-width slot across the chart width.
            float centerX = padLeft + (i * itemStep) + (itemStep / 2f);

            // Draw periodic month labels; the last one too if it is far enough from the previous label
            String label = item.month != null ? item.month : ("M" + (i+1));
            // The last item is labelled if it falls on the step or is at least half a step past
            // the previous label: with labelStep 4 and count 6, i = 5 is 1 past label 4, less than
            // 2, so it is skipped.
            boolean drawLabel = (i % labelStep == 0)
                    || (i == count - 1 && (count - 1) - i / labelStep * labelStep >= labelStep / 2);

            if (drawLabel) {
                // Draw text right below the bars
                canvas.drawText(label, centerX, h - dpToPx(8), paintText);
            }

            // Render Credits (Green bars) — rounded corners
            double valInflow = item.credits;
            // Scaling against chartHeight minus 10dp keeps the tallest bar 10dp below the top grid
            // line.
            float barHeightInflow = (float) ((valInflow / maxAmount) * (chartHeight - dpToPx(10)));
            // Any positive amount gets at least a 2dp bar so it stays visible; zero draws no
            // height.
            if (barHeightInflow < dpToPx(2) && valInflow > 0) barHeightInflow = dpToPx(2);

            // The green bar sits left of the slot center and the red one right of it, barSpacing
            // apart.
            float gLeft = centerX - barWidth - barSpacing / 2f;
            // Rounding applies to all four corners, including those on the baseline.
            canvas.drawRoundRect(new RectF(gLeft, padTop + chartHeight - barHeightInflow,
                                     gLeft + barWidth, padTop + chartHeight), cornerRadius, cornerRadius, paintGreen);

            // Render Debits (Red bars) — rounded corners
            double valOutflow = item.debits;
            float barHeightOutflow = (float) ((valOutflow / maxAmount) * (chartHeight - dpToPx(10)));
            if (barHeightOutflow < dpToPx(2) && valOutflow > 0) barHeightOutflow = dpToPx(2);

            float rLeft = centerX + barSpacing / 2f;
            canvas.drawRoundRect(new RectF(rLeft, padTop + chartHeight - barHeightOutflow,
                                     rLeft + barWidth, padTop + chartHeight), cornerRadius, cornerRadius, paintRed);
        }
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    private float spToPx(float sp) {
        // scaledDensity also includes the user's font size setting, unlike density.
        return sp * getResources().getDisplayMetrics().scaledDensity;
    }
}

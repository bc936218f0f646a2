/*
 * Draws a bar chart of usage values with a day label under each bar, hour labels on a left axis
 * and four horizontal grid lines, and reports taps on bars. setUsageData stores the values and
 * labels and highlights the last bar. onDraw scales every bar against the largest value, and
 * onTouchEvent recomputes the same bar layout from the view width to find the tapped bar before
 * calling the listener.
 */
package com.fenvanor.ai.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UsageGraphView extends View {
    private Paint barPaint;
    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint highlightedBarPaint;
    private Paint shadowPaint;
    private List<Long> usageData = new ArrayList<>();
    private List<String> dayLabels = new ArrayList<>();
    /**
     * Index of the bar painted with the highlight paint; -1, or any index outside the data,
     * highlights no bar.
     */
    private int highlightedBarIndex = -1;

    private int topMargin = 50;
    private int bottomMargin = 100; // Space for day labels
    private int barCornerRadius = 20; // Rounded corners for bars

    /**
     * Receives the index of the tapped bar, counted from 0 in the order of the data list.
     */
    public interface OnBarClickListener {
        void onBarClick(int position);
    }

    private OnBarClickListener onBarClickListener;

    public UsageGraphView(Context context) {
        super(context);
        init();
    }

    public UsageGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UsageGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barPaint = new Paint();
        barPaint.setColor(Color.GRAY);
        barPaint.setStyle(Paint.Style.FILL);

        highlightedBarPaint = new Paint();
        highlightedBarPaint.setColor(Color.WHITE);
        highlightedBarPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.BLACK);
        backgroundPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.GRAY);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAlpha(50); // Semi-transparent
    }

    /**
     * The lists are kept as given and read by the same index in onDraw, so labels needs at least
     * as many entries as data. With empty data the previous highlight index stays.
     */
    public void setUsageData(List<Long> data, List<String> labels) {
        usageData = data;
        dayLabels = labels;
        if (!data.isEmpty()) {
            highlightedBarIndex = data.size() - 1; // Highlight the most recent bar
        }
        invalidate();
    }

    public void setOnBarClickListener(OnBarClickListener listener) {
        this.onBarClickListener = listener;
    }

    public void highlightBar(int index) {
        this.highlightedBarIndex = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (usageData.isEmpty() || dayLabels.isEmpty()) return;

        int width = getWidth();
        int height = getHeight();
        int barCount = usageData.size();

        // Each bar gets a slot two bar widths wide across the width minus 150 pixels; a 750-pixel
        // view with 5 bars gives 600 / 10 = 60 pixels per bar.
        float barWidth = (width - 150) / (float) (barCount * 2); // Leaves room for the Y-axis labels
        long maxUsage = 0;
        for (Long usage : usageData) {
            if (usage > maxUsage) {
                maxUsage = usage;
            }
        }

        // Calculate 4 divisions for the Y-axis
        long step = maxUsage / 3; // 3 divisions + 1 for zero

        // Draw Y-axis labels and grid lines
        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2);

        Paint labelPaint = new Paint();
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(25);
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        // Draw horizontal grid lines and labels
        for (int i = 0; i <= 3; i++) {
            // Line i sits i thirds of the way up the plot area; with height 600 the area is 600 -
            // 50 - 100 = 450 pixels, so the lines fall at y 500, 350, 200 and 50.
            float y = height - bottomMargin - (float) i / 3 * (height - topMargin - bottomMargin);
            canvas.drawLine(100, y, width - 50, y, gridPaint); // Leaves space for Y-axis labels

            // Draw the Y-axis labels
            long value = (i * step) / 3600; // Convert to hours
            canvas.drawText(value + "h", 90, y + 10, labelPaint);
        }

        // Draw each bar with rounded corners and shadow
        for (int i = 0; i < barCount; i++) {
            // The largest value fills the whole plot area and the others scale linearly, so bar
            // heights are relative to this data set.
            float barHeight = (float) usageData.get(i) / maxUsage * (height - topMargin - bottomMargin);
            // Continuing the 60-pixel example, bar 0 spans x 130 to 190 and bar 1 spans 250 to
            // 310, each starting half a bar width into its slot.
            float left = 100 + i * (barWidth + barWidth) + barWidth / 2;
            float right = left + barWidth;
            float top = height - bottomMargin - barHeight;
            float bottom = height - bottomMargin;

            // Draw shadow first
            RectF shadowRect = new RectF(left, top + 10, right, bottom + 10);
            canvas.drawRoundRect(shadowRect, barCornerRadius, barCornerRadius, shadowPaint);

            // Draw the bar with rounded corners
            RectF barRect = new RectF(left, top, right, bottom);
            Paint paint = (i == highlightedBarIndex) ? highlightedBarPaint : barPaint;
            canvas.drawRoundRect(barRect, barCornerRadius, barCornerRadius, paint);

            // Draw day label
            String label = dayLabels.get(i);
            // Labels sit 40 pixels above the bottom edge, inside the 100-pixel bottom margin under
            // the bars.
            canvas.drawText(label, (left + right) / 2, height - 40, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press is checked; a hit consumes it and returns true, while other
        // actions and misses go to the default View handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int width = getWidth();
            int barCount = usageData.size();
            float barWidth = (width - 150) / (float) (barCount * 2);

            for (int i = 0; i < barCount; i++) {
                // Each hit range spans 1.5 bar widths centred on the bar as onDraw places it (same
                // width, x from 100). A tap between ranges falls through to super.
                float barLeft = 100 + i * (barWidth + barWidth) + barWidth / 4;
                float barRight = barLeft + barWidth + (barWidth / 2);

                if (event.getX() >= barLeft && event.getX() <= barRight) {
                    if (onBarClickListener != null) {
                        onBarClickListener.onBarClick(i);
                    }
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}

// Stands in for the chart library's bar/line chart base: a View that draws bar and line data sets
// over a row of x labels, against a left and a right y axis, and shows the marker view over a
// touched entry. Dragging and zooming are not done; those switches are only kept.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Holds the data, axes and settings, and on each draw works out every y axis's range from the sets
 * bound to it. It then draws the axes, then bars and lines clipped to the plotting area, and the
 * marker last. A touch only records an x index, and mark picks the marked entry during drawing.
 * The legend is kept but never drawn, unlike MPAndroidChart, which draws it.
 */
public abstract class Chart extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat format = new DecimalFormat("#.#");
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private String description = "";
    private String noDataTextDescription;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;
    /**
     * The margins stay at a fixed 30dp unless setViewPortOffsets changes them, unlike
     * MPAndroidChart, which by default computes its offsets from its labels and legend.
     */
    private float offsetLeft = 30 * density, offsetTop = 30 * density, offsetRight = 30 * density, offsetBottom = 30 * density;
    private MarkerView markerView;
    private boolean drawMarkerViews = true;
    private float phaseY = 1f;
    private List<String> xVals;
    private BarData barData;
    private LineData lineData;
    private Highlight highlight;
    private Entry markedEntry;
    private float markedX, markedY;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(10 * density);
    }

    void setChartData(List<String> xVals, BarData barData, LineData lineData) {
        this.xVals = xVals;
        this.barData = barData;
        this.lineData = lineData;
        highlight = null;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    /**
     * Space in pixels between the view's edges and the plotting area, where the labels go.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public void setDrawMarkerViews(boolean enabled) {
        drawMarkerViews = enabled;
    }

    /**
     * Grows the values from zero to their height over the given time.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * A touch highlights the x index under it (none outside the plotting area).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || xVals == null) {
            return super.onTouchEvent(event);
        }
        // Every touch event, moves included, re-picks the highlight from the x position alone,
        // whereas MPAndroidChart picks the nearest entry on a tap and reports it to a selection
        // listener.
        float slot = (getWidth() - offsetLeft - offsetRight) / Math.max(1, xVals.size());
        float index = (event.getX() - offsetLeft) / slot;
        highlight = index >= 0 && index < xVals.size() ? new Highlight((int) index) : null;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data only the no-data description is drawn, and nothing at all when it is unset,
        // unlike MPAndroidChart, which shows a default no-data message.
        if (xVals == null) {
            if (noDataTextDescription != null) {
                textPaint.setColor(Color.BLACK);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        RectF content = new RectF(offsetLeft, offsetTop, getWidth() - offsetRight, getHeight() - offsetBottom);
        float slot = content.width() / Math.max(1, xVals.size());
        calculate(axisLeft);
        calculate(axisRight);
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas, content, slot);
        drawYAxis(canvas, content, axisLeft);
        drawYAxis(canvas, content, axisRight);

        markedEntry = null;
        canvas.save();
        canvas.clipRect(content);
        drawBars(canvas, content, slot);
        drawLines(canvas, content, slot);
        canvas.restore();

        if (markedEntry != null && drawMarkerViews && markerView != null) {
            markerView.refreshContent(markedEntry, highlight);
            markerView.draw(canvas, markedX, markedY);
        }
        if (!description.isEmpty()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - offsetRight, getHeight() - 4 * density, textPaint);
        }
    }

    private void calculate(YAxis axis) {
        float[] range = {Float.MAX_VALUE, -Float.MAX_VALUE};
        if (barData != null) {
            for (IBarDataSet set : barData.getDataSets()) {
                if (set.getAxisDependency() == axis.getAxisDependency()) {
                    include(range, set.getEntries());
                }
            }
        }
        if (lineData != null) {
            for (LineDataSet set : lineData.getDataSets()) {
                if (set.getAxisDependency() == axis.getAxisDependency()) {
                    include(range, set.getEntries());
                }
            }
        }
        axis.calculate(range[0], range[1]);
    }

    private static void include(float[] range, List<? extends Entry> entries) {
        for (Entry e : entries) {
            range[0] = Math.min(range[0], e.getVal());
            range[1] = Math.max(range[1], e.getVal());
        }
    }

    private YAxis axisFor(YAxis.AxisDependency dependency) {
        return dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    private float yPos(YAxis axis, float value, RectF content) {
        return content.bottom - (value - axis.getAxisMinimum()) / (axis.getAxisMaximum() - axis.getAxisMinimum()) * content.height();
    }

    /**
     * Labels under the slots, skipping some when they would overlap.
     */
    private void drawXAxis(Canvas canvas, RectF content, float slot) {
        // The x labels always go under the plotting area, whereas MPAndroidChart's x axis sits at
        // the top by default.
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : xVals) {
            widest = Math.max(widest, textPaint.measureText(label));
        }
        int step = Math.max(1, (int) Math.ceil((widest + 4 * density) / slot));
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        for (int i = 0; i < xVals.size(); i += step) {
            float x = content.left + slot * (i + 0.5f);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            canvas.drawText(xVals.get(i), x, content.bottom + 4 * density + textPaint.getTextSize(), textPaint);
        }
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
    }

    /**
     * Labels outside the plotting area (left of it for the left axis), grid lines, zero line and
     * axis line.
     */
    private void drawYAxis(Canvas canvas, RectF content, YAxis axis) {
        if (!axis.isEnabled()) {
            return;
        }
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float x = left ? content.left : content.right;
        textPaint.setColor(axis.getTextColor());
        textPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        paint.setStrokeWidth(density);
        paint.setColor(axis.getGridColor());
        for (float value : axis.getLabelValues()) {
            float y = yPos(axis, value, content);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            canvas.drawText(format.format(value), left ? x - 4 * density : x + 4 * density, y + textPaint.getTextSize() / 3, textPaint);
        }
        if (axis.isDrawZeroLineEnabled() && axis.getAxisMinimum() <= 0 && axis.getAxisMaximum() >= 0) {
            paint.setColor(axis.getZeroLineColor());
            float y = yPos(axis, 0, content);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        paint.setColor(axis.getAxisLineColor());
        canvas.drawLine(x, content.top, x, content.bottom, paint);
    }

    /**
     * Each x slot holds one bar per data set, side by side, filling 85% of the slot.
     */
    private void drawBars(Canvas canvas, RectF content, float slot) {
        if (barData == null) {
            return;
        }
        List<IBarDataSet> sets = barData.getDataSets();
        float width = slot * 0.85f / Math.max(1, sets.size());
        for (int i = 0; i < sets.size(); i++) {
            IBarDataSet set = sets.get(i);
            YAxis axis = axisFor(set.getAxisDependency());
            for (BarEntry e : set.getEntries()) {
                float left = content.left + slot * (e.getXIndex() + 0.075f) + width * i;
                float top = yPos(axis, e.getVal() * phaseY, content);
                float base = yPos(axis, 0, content);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), paint);
                // A touched bar gets no highlight tint and is shown only by the marker, while
                // MPAndroidChart draws the highlighted bar over in its highlight color.
                mark(e, left + width / 2, top);
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, barData, e, left + width / 2, top);
                }
            }
        }
    }

    /**
     * Lines through the slot centres, straight or as cubic curves, with circles and the highlight
     * lines of the touched entry.
     */
    private void drawLines(Canvas canvas, RectF content, float slot) {
        if (lineData == null) {
            return;
        }
        for (LineDataSet set : lineData.getDataSets()) {
            YAxis axis = axisFor(set.getAxisDependency());
            List<Entry> entries = set.getEntries();
            int n = entries.size();
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                xs[i] = content.left + slot * (entries.get(i).getXIndex() + 0.5f);
                ys[i] = yPos(axis, entries.get(i).getVal() * phaseY, content);
            }
            Path path = new Path();
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else if (set.isDrawCubicEnabled()) {
                    float k = set.getCubicIntensity();
                    int before = Math.max(i - 2, 0);
                    int after = Math.min(i + 1, n - 1);
                    path.cubicTo(xs[i - 1] + (xs[i] - xs[before]) * k, ys[i - 1] + (ys[i] - ys[before]) * k,
                            xs[i] - (xs[after] - xs[i - 1]) * k, ys[i] - (ys[after] - ys[i - 1]) * k, xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * density);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);

            paint.setStrokeWidth(density);
            paint.setColor(set.getHighLightColor());
            float radius = set.getCircleRadius() * density;
            for (int i = 0; i < n; i++) {
                Entry e = entries.get(i);
                if (highlight != null && e.getXIndex() == highlight.getXIndex()) {
                    if (set.isVerticalHighlightIndicatorEnabled()) {
                        canvas.drawLine(xs[i], content.top, xs[i], content.bottom, paint);
                    }
                    if (set.isHorizontalHighlightIndicatorEnabled()) {
                        canvas.drawLine(content.left, ys[i], content.right, ys[i], paint);
                    }
                }
                mark(e, xs[i], ys[i]);
            }
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < n; i++) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[i], ys[i], radius, paint);
                    paint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(xs[i], ys[i], radius / 2, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, lineData, entries.get(i), xs[i], ys[i] - radius);
                }
            }
        }
    }

    /**
     * Remembers the first drawn entry at the highlighted index and where it was drawn, for the
     * marker.
     */
    private void mark(Entry e, float x, float y) {
        if (markedEntry == null && highlight != null && e.getXIndex() == highlight.getXIndex()) {
            markedEntry = e;
            markedX = x;
            markedY = y;
        }
    }

    private void drawValue(Canvas canvas, ChartData<?> data, Entry e, float x, float y) {
        // Value text is always black, at the chart's 10dp size, in the one-decimal format, with no
        // per-set value color or formatter as MPAndroidChart offers.
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(data.getValueTypeface());
        canvas.drawText(format.format(e.getVal()), x, y - 2 * density, textPaint);
        textPaint.setTypeface(null);
    }
}

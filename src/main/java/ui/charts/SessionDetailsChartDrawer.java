/*
 * Builds and styles a CombinedChart that overlays heart-rate bars on the left axis with a smoothed
 * line on the right axis. getData reuses HeartRateChartDrawer for the bar series and adds a cubic
 * line series bound to the right axis. setupChart applies the same styling as BarChartDrawer and
 * attaches the data. It then enables a 0–200 right axis in rightAxisColor, animates and redraws.
 * The left axis keeps the 0–220 range from setMin and setMax.
 */
package ui.charts;

import android.content.Context;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.elmebex.mimhr.R;

import java.util.ArrayList;

public class SessionDetailsChartDrawer {
    Context context;
    /**
     * Shared by the line series and the right axis text and line, so the line reads against its
     * own axis.
     */
    int rightAxisColor;

    public SessionDetailsChartDrawer(Context context, int rightAxisColor) {
        this.context = context;
        this.rightAxisColor = rightAxisColor;
    }

    /**
     * The same xValues list labels the bar data, the line data and the combined data, so both
     * series' entries index into one set of labels.
     */
    public CombinedData getData(ArrayList<String> xValues, ArrayList<BarEntry> yValues, ArrayList<Entry> secondYValues) {
        BarChartDrawer barChartDrawer = new HeartRateChartDrawer(context);
        BarData barData = barChartDrawer.getData(xValues, yValues);

        LineDataSet set1;
        set1 = new LineDataSet(secondYValues, "");
        // A thin line with small circles; circle, hole and highlight all use rightAxisColor so
        // points look solid.
        set1.setLineWidth(1.75f);
        set1.setCircleRadius(2f);
        set1.setColor(rightAxisColor);
        set1.setCircleColor(rightAxisColor);
        set1.setCircleColorHole(rightAxisColor);
        set1.setHighLightColor(rightAxisColor);
        set1.setDrawValues(false);
        // Cubic drawing with intensity 0.05 gives only slight smoothing, so the line stays close
        // to the raw points.
        set1.setDrawCubic(true);
        set1.setDrawCircles(true);
        set1.setCubicIntensity(0.05f);
        // Both highlight indicators are off, so selecting a point draws no crosshair lines over
        // the bars.
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setDrawVerticalHighlightIndicator(false);
        // Binds the line to the right axis so its values scale against the 0–200 range instead of
        // the heart-rate left axis.
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);

        LineData lineData = new LineData(xValues, set1);

        CombinedData data = new CombinedData();
        // The combined data gets its own copy of the labels before the bar and line data are added
        // to it.
        data.setXVals(xValues);
        data.setData(barData);
        data.setData(lineData);

        return data;
    }

    private void chartSetup(CombinedChart chart, CombinedData data, int backgroundColor) {

        float density = context.getResources().getDisplayMetrics().density;

        chart.setDescription("");
        chart.setNoDataTextDescription("You need to provide data for the chart.");

        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);

        chart.setViewPortOffsets(30 * density, 30 * density, 30 * density, 30 * density);
        chart.setBackgroundColor(backgroundColor);

        XAxis xAxis = chart.getXAxis();
        xAxis.setTextColor(context.getResources().getColor(R.color.black75alpha));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);


        YAxis yAxis = chart.getAxisLeft();
        yAxis.setLabelCount(4, true);
        yAxis.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setGridColor(context.getResources().getColor(R.color.black15alpha));
        yAxis.setZeroLineColor(context.getResources().getColor(R.color.black75alpha));
        yAxis.setAxisLineColor(context.getResources().getColor(R.color.black75alpha));
        setMin(yAxis);
        setMax(yAxis);

        YAxis rightAxis = chart.getAxisRight();
        // Disabled here as in the plain bar chart; the block at the end re-enables and styles it,
        // and that later block wins because it runs last.
        rightAxis.setEnabled(false);

        chart.setData(data);
        chart.getLegend().setEnabled(false);

        MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view);
        chart.setMarkerView(mv);

        chart.setDrawMarkerViews(true);

        // Right axis for the line: fixed 0–200 range, no grid lines or zero line, so only the left
        // axis grid shows behind the bars.
        YAxis axis = chart.getAxisRight();
        axis.setTextColor(rightAxisColor);
        axis.setAxisMaxValue(200);
        axis.setAxisMinValue(0);
        axis.setDrawGridLines(false);
        axis.setDrawZeroLine(false);
        axis.setGranularityEnabled(false);
        axis.setAxisLineColor(rightAxisColor);
        axis.setEnabled(true);
    }

    /**
     * Final for the same reason as in BarChartDrawer: styling, then a one-second animation, then a
     * redraw, always in that order.
     */
    public final void setupChart(CombinedChart chart, CombinedData data, int backgroundColor) {
        chartSetup(chart, data, backgroundColor);
        chart.animateY(1000, Easing.EasingOption.EaseInOutQuart);
        chart.invalidate();
    }

    /**
     * Same default left-axis range as BarChartDrawer, applied during chartSetup.
     */
    protected void setMin(YAxis yAxis) {
        yAxis.setAxisMinValue(0);
    }

    protected void setMax(YAxis yAxis) {
        yAxis.setAxisMaxValue(220);

    }
}

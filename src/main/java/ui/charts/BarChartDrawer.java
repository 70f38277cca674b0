/*
 * Configures an MPAndroidChart BarChart with a shared style and builds its single-series bar data,
 * while subclasses pick the bar colour and may replace the left-axis limits. Callers first build
 * data with getData and then pass it to setupChart. setupChart applies the styling through
 * chartSetup, attaches the data, starts a one-second vertical animation and redraws. The left-axis
 * bounds come from the overridable setMin and setMax hooks, which default to 0 through 220, and
 * the right axis is hidden.
 */
package ui.charts;

import android.content.Context;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.elmebex.mimhr.R;

import java.util.ArrayList;

public abstract class BarChartDrawer {
    /**
     * Used for resources, display density and the marker view; it is package-visible so subclasses
     * can resolve their colours from it.
     */
    Context context;

    /**
     * Colour applied to every bar of the data set that getData builds.
     */
    abstract protected int getBarColor();

    public BarChartDrawer(Context context) {
        this.context = context;
    }

    private void chartSetup(BarChart barChart, BarData barData, int backgroundColor) {
        float density = context.getResources().getDisplayMetrics().density;

        barChart.setDescription("");
        barChart.setNoDataTextDescription("You need to provide data for the chart.");

        barChart.setDrawGridBackground(false);
        barChart.setTouchEnabled(true);
        barChart.setDragEnabled(true);
        barChart.setScaleEnabled(true);
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);

        // Viewport offsets are in pixels, so scaling by density keeps a 30 dp margin on every
        // side; for example, density 2.0 gives 60 px.
        barChart.setViewPortOffsets(30 * density, 30 * density, 30 * density, 30 * density);
        barChart.setBackgroundColor(backgroundColor);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);


        YAxis yAxis = barChart.getAxisLeft();
        // Passing true forces exactly four evenly spaced labels between the axis bounds.
        yAxis.setLabelCount(4, true);
        yAxis.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setGridColor(context.getResources().getColor(R.color.black15alpha));
        yAxis.setZeroLineColor(context.getResources().getColor(R.color.black75alpha));
        yAxis.setAxisLineColor(context.getResources().getColor(R.color.black75alpha));
        // These are hooks: an override that sets nothing leaves that bound to the library's
        // automatic scaling from the data.
        setMin(yAxis);
        setMax(yAxis);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        barChart.setData(barData);
        barChart.getLegend().setEnabled(false);

        // Attaches a popup marker from custom_marker_view; setDrawMarkerViews below turns its
        // drawing on.
        MyMarkerView mv = new MyMarkerView(context, R.layout.custom_marker_view);
        barChart.setMarkerView(mv);

        barChart.setDrawMarkerViews(true);
    }

    /**
     * Declared final so every subclass gets the same animation and redraw; invalidate forces the
     * chart to repaint with the new data.
     */
    public final void setupChart(BarChart barChart, BarData barData, int backgroundColor) {
        chartSetup(barChart, barData, backgroundColor);
        barChart.animateY(1000, Easing.EasingOption.EaseInOutQuart);
        barChart.invalidate();
    }

    /**
     * Every subclass labels its one data set "Heart Rate" and turns per-bar value text off; the
     * entries' x indices refer into xValues for their labels.
     */
    public BarData getData(ArrayList<String> xValues, ArrayList<BarEntry> yValues) {
        BarDataSet set1 = new BarDataSet(yValues, "Heart Rate");

        set1.setColor(getBarColor());
        set1.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        return new BarData(xValues, dataSets);
    }

    protected void setMin(YAxis yAxis) {
        yAxis.setAxisMinValue(0);
    }

    protected void setMax(YAxis yAxis) {
        // Default upper bound of 220; subclasses override this method to remove or change it.
        yAxis.setAxisMaxValue(220);

    }
}

// Stands in for the chart library's y axis: range (fixed or taken from the data), labels, grid,
// zero line and axis line colours.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    /**
     * Only OUTSIDE_CHART exists in this stub; the library's enum also has INSIDE_CHART.
     */
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private final AxisDependency axisDependency;
    private int labelCount = 6;
    private boolean forceLabels;
    private int textColor = Color.BLACK;
    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private int gridColor = Color.GRAY;
    private int zeroLineColor = Color.GRAY;
    private int axisLineColor = Color.GRAY;
    private float customMin = Float.NaN;
    private float customMax = Float.NaN;
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawZeroLine = true;
    private boolean granularityEnabled = true;
    private float axisMinimum;
    private float axisMaximum = 1;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /**
     * With force the labels split the range evenly; otherwise they sit on round steps.
     */
    public void setLabelCount(int count, boolean force) {
        // The count is kept as given here, while the library clamps it to between 2 and 25.
        labelCount = count;
        forceLabels = force;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return position;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public void setAxisMinValue(float min) {
        customMin = min;
    }

    public void setAxisMaxValue(float max) {
        customMax = max;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    /**
     * When enabled, unforced labels are at least 1 apart.
     */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /**
     * Sets the range from the data (min > max when there is none): bounds not set by hand start at
     * zero and leave 10% room above the largest value.
     */
    public void calculate(float dataMin, float dataMax) {
        if (dataMin > dataMax) {
            dataMin = 0;
            dataMax = 0;
        }
        axisMinimum = Float.isNaN(customMin) ? Math.min(0, dataMin) : customMin;
        axisMaximum = Float.isNaN(customMax) ? dataMax + (dataMax - axisMinimum) * 0.1f : customMax;
        if (axisMaximum <= axisMinimum) {
            axisMaximum = axisMinimum + 1;
        }
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public List<Float> getLabelValues() {
        List<Float> values = new ArrayList<>();
        float range = axisMaximum - axisMinimum;
        if (forceLabels) {
            for (int i = 0; i < labelCount; i++) {
                values.add(axisMinimum + range * i / (labelCount - 1));
            }
            return values;
        }
        double raw = range / (labelCount - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        double interval = (ratio > 5 ? 10 : ratio > 2 ? 5 : ratio > 1 ? 2 : 1) * magnitude;
        if (granularityEnabled) {
            interval = Math.max(interval, 1);
        }
        for (double v = Math.ceil(axisMinimum / interval) * interval; v <= axisMaximum + interval * 1e-3; v += interval) {
            values.add((float) v);
        }
        return values;
    }
}

// Stands in for the chart library's combined data: bar and line data over one set of x labels.
package com.github.mikephil.charting.data;

import java.util.List;

public class CombinedData {
    private List<String> xVals;
    private BarData barData;
    private LineData lineData;

    public void setXVals(List<String> xVals) {
        this.xVals = xVals;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public void setData(BarData data) {
        barData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public LineData getLineData() {
        return lineData;
    }
}

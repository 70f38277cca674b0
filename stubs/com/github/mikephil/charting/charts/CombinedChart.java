// Stands in for the chart library's combined chart: bars with a line over them.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends Chart {
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(CombinedData data) {
        setChartData(data.getXVals(), data.getBarData(), data.getLineData());
    }
}

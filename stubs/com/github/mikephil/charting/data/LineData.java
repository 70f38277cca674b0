// Stands in for the chart library's line data: x labels and line data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData(List<String> xVals, LineDataSet dataSet) {
        super(xVals, new ArrayList<LineDataSet>());
        addDataSet(dataSet);
    }
}

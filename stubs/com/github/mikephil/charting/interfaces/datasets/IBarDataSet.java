// Stands in for the chart library's bar data set interface: what a bar chart reads from a set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getEntries();

    int getColor();

    boolean isDrawValuesEnabled();

    YAxis.AxisDependency getAxisDependency();
}

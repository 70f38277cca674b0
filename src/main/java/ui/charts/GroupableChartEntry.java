/*
 * Chart point with a label, an integer value and a long grouping timestamp.
 */
package ui.charts;

public interface GroupableChartEntry {
    String getLabel();
    int getValue();
    long getGroupingTimestamp();
}

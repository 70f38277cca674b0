/*
 * Read-only chart point: a display label and an integer value.
 */
package ui.charts;

public interface ChartEntry {
    String getLabel();
    int getValue();
}

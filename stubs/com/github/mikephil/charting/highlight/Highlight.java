// Stands in for the chart library's highlight: the x index of the touched entry.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex;

    public Highlight(int xIndex) {
        this.xIndex = xIndex;
    }

    public int getXIndex() {
        return xIndex;
    }
}

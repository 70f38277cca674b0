// Stands in for the chart library's x axis: label colour, vertical grid lines and label position.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {
    public enum XAxisPosition { BOTTOM }

    private int textColor = Color.BLACK;
    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}

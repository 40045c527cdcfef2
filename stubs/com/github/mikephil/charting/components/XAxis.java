package com.github.mikephil.charting.components;

// Stand-in for MPAndroidChart's XAxis (2.0 API): the settings Grafica gives a chart's x axis, kept.
public class XAxis {

    public enum XAxisPosition { BOTTOM }

    private XAxisPosition position;
    private boolean drawGridLines = true;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }
}

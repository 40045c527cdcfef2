package com.github.mikephil.charting.data;

import java.util.List;

// Stand-in for MPAndroidChart's LineDataSet (2.0 API): one labelled, coloured series of entries in
// Grafica's charts. It keeps the list it is given, as Grafica refills that list.
public class LineDataSet {

    private final List<Entry> yVals;
    private final String label;
    private int color;
    private boolean drawCircles = true, drawValues = true;

    public LineDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<Entry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void clear() {
        yVals.clear();
    }
}

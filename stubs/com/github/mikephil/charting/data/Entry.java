package com.github.mikephil.charting.data;

// Stand-in for MPAndroidChart's Entry (2.0 API): one charted value at an x index, as Grafica makes
// them for the height and accelerometer series.
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}

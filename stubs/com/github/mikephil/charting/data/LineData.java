package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

// Stand-in for MPAndroidChart's LineData (2.0 API): the x labels of a chart and its series.
public class LineData {

    private final List<String> xVals;
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(List<String> xVals, LineDataSet dataSet) {
        this.xVals = xVals;
        dataSets.add(dataSet);
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<String> getXVals() {
        return xVals;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }
}

package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

// Stand-in for MPAndroidChart's YAxis (2.0 API): the settings Grafica gives a chart's y axes, kept.
public class YAxis {

    private boolean enabled = true, startAtZero = true, drawGridLines = true;
    /**
     * Starts at 0 here, where MPAndroidChart's YAxis starts at 10 percent.
     */
    private float spaceTop;
    private ValueFormatter valueFormatter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}

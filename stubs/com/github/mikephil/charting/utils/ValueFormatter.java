package com.github.mikephil.charting.utils;

// Stand-in for MPAndroidChart's ValueFormatter (2.0 API): Grafica's axis labels come from one.
public interface ValueFormatter {

    String getFormattedValue(float value);
}

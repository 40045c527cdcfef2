package com.github.mikephil.charting.utils;

import android.graphics.Color;

// Stand-in for MPAndroidChart's ColorTemplate (2.0 API): the series colours Grafica picks.
public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            Color.rgb(0xC0, 0x39, 0x2B), Color.rgb(0xE6, 0x7E, 0x22), Color.rgb(0xF1, 0xC4, 0x0F),
            Color.rgb(0x27, 0xAE, 0x60), Color.rgb(0x8E, 0x44, 0xAD)};

    public static int getHoloBlue() {
        return Color.rgb(0x33, 0xB5, 0xE5);
    }
}

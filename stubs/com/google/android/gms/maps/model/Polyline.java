package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Google Maps Android API's Polyline: a track on the map. It keeps a copy of its
// points (the app goes on filling its own lists) and its colour, width, layer and visibility.
public class Polyline {

    private List<LatLng> points;
    private int color;
    private final float width, zIndex;
    private boolean visible = true;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Google Maps Android API's PolylineOptions: the points, width, colour and layer of
// a track Vista adds to the map.
public class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    float width = 10, zIndex;
    int color = 0xff000000;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}

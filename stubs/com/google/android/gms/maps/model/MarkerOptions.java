package com.google.android.gms.maps.model;

// Stand-in for the Google Maps Android API's MarkerOptions: what Vista gives a new marker (bird,
// falconer, antenna). Keeps the values for the Marker the map makes from it.
public class MarkerOptions {

    LatLng position;
    float anchorU, anchorV, rotation;
    boolean flat;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}

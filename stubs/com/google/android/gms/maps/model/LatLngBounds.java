package com.google.android.gms.maps.model;

// Stand-in for the Google Maps Android API's LatLngBounds: the box (southwest, northeast corners)
// that Vista frames the bird and the falconer in.
public class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}

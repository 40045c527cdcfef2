package com.google.android.gms.maps.model;

// Stand-in for the Google Maps Android API's BitmapDescriptor: a marker icon, here the drawable
// resource it comes from.
public class BitmapDescriptor {

    public final int resource;

    BitmapDescriptor(int resource) {
        this.resource = resource;
    }
}

package com.google.android.gms.maps.model;

// Stand-in for the Google Maps Android API's BitmapDescriptorFactory: Vista makes its marker icons
// from drawable resources.
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resource) {
        return new BitmapDescriptor(resource);
    }
}

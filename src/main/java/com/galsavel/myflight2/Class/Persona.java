package com.galsavel.myflight2.Class;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Posición del móvil. Sin localización, getMyLocation es null y getLatLng es (0,0), que el resto
 * del código toma como "sin GPS".
 */
public class Persona {
    private Location myLocation;
    private LatLng latLng = new LatLng(0, 0);

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location location) {
        myLocation = location;
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public double getLat() {
        return latLng.latitude;
    }

    public double getLon() {
        return latLng.longitude;
    }
}

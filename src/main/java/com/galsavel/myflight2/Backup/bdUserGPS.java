package com.galsavel.myflight2.Backup;

import io.realm.RealmObject;

/**
 * One stored position of the user, taken with the frame of the same index.
 */
public class bdUserGPS extends RealmObject {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}

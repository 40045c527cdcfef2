/*
 * Realm record for one point of a flight: the frame's two text fields, a time kept as text, an
 * integer height and a latitude/longitude pair. Each field is read and written only through its
 * plain getter and setter, and bdSession keeps these records in its puntos list.
 */
package com.galsavel.myflight2.Backup;

import io.realm.RealmObject;

/**
 * One stored point of a session: the altimeter and sensor strings of the frame, its time, height
 * and position.
 */
public class bdPunto extends RealmObject {
    private String mAlturas;
    private String mSensores;
    /**
     * The time is stored as text, not as a number, so it comes back exactly as it was set.
     */
    private String tiempo;
    private int altura;
    /**
     * lat and lon are doubles that read 0.0 when never set, the same (0,0) that Persona uses for
     * "no GPS".
     */
    private double lat;
    private double lon;

    public String getmAlturas() {
        return mAlturas;
    }

    public void setmAlturas(String mAlturas) {
        this.mAlturas = mAlturas;
    }

    public String getmSensores() {
        return mSensores;
    }

    public void setmSensores(String mSensores) {
        this.mSensores = mSensores;
    }

    public String getTiempo() {
        return tiempo;
    }

    public void setTiempo(String tiempo) {
        this.tiempo = tiempo;
    }

    public int getAltura() {
        return altura;
    }

    public void setAltura(int altura) {
        this.altura = altura;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}

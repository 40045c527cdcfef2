/*
 * Realm record for one saved flight. Scalar fields hold its maxima, two offsets and the
 * latitude/longitude where each maximum happened. Three RealmLists hold its points, its raw frames
 * wrapped as bdString and the user's positions wrapped as bdUserGPS. setTramasBL and setUserGPS
 * build fresh RealmLists from plain ArrayLists and replace any earlier contents instead of
 * appending to them. fecha has no setter here; it takes its value from its initializer.
 */
package com.galsavel.myflight2.Backup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A saved flight: its maxima and where they happened, its points, the frames received and the
 * user's positions. Sessions are looked up by id.
 */
public class bdSession extends RealmObject {
    private long id;
    private String nombre;
    /**
     * The moment this object is made, that is when the session is saved.
     */
    private Date fecha = new Date();
    private String duration;
    /**
     * A value of 2 means imperial units (ft, Mi/h) when Ficheros writes labels; any other value
     * means metric (m, Km/h).
     */
    private int formato;
    private int maxAltura;
    private int maxClimbingRate;
    private int maxSpeed;
    private int maxStoopSpeed;
    private int idRTS;
    private int offsetGPS;
    private int offsetAltura;
    private int alturaMaxStoop;
    /**
     * Each lat/lon pair below locates one maximum. A pair that was never set reads as 0,0.
     */
    private double latMaxAltura;
    private double lonMaxAltura;
    private double latMaxClimb;
    private double lonMaxClimb;
    private double latMaxSpeed;
    private double lonMaxSpeed;
    private double latMaxStoop;
    private double lonMaxStoop;
    /**
     * The three lists start empty, so a new session returns empty lists rather than null.
     */
    private RealmList<bdPunto> puntos = new RealmList<>();
    private RealmList<bdString> tramasBL = new RealmList<>();
    private RealmList<bdUserGPS> userGPS = new RealmList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Date getFecha() {
        return fecha;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getFormato() {
        return formato;
    }

    public void setFormato(int formato) {
        this.formato = formato;
    }

    public int getMaxAltura() {
        return maxAltura;
    }

    public void setMaxAltura(int maxAltura) {
        this.maxAltura = maxAltura;
    }

    public int getMaxClimbingRate() {
        return maxClimbingRate;
    }

    public void setMaxClimbingRate(int maxClimbingRate) {
        this.maxClimbingRate = maxClimbingRate;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getMaxStoopSpeed() {
        return maxStoopSpeed;
    }

    public void setMaxStoopSpeed(int maxStoopSpeed) {
        this.maxStoopSpeed = maxStoopSpeed;
    }

    public int getIdRTS() {
        return idRTS;
    }

    public void setIdRTS(int idRTS) {
        this.idRTS = idRTS;
    }

    public void setOffsetGPS(int offsetGPS) {
        this.offsetGPS = offsetGPS;
    }

    public int getOffsetAltura() {
        return offsetAltura;
    }

    public void setOffsetAltura(int offsetAltura) {
        this.offsetAltura = offsetAltura;
    }

    public int getAlturaMaxStoop() {
        return alturaMaxStoop;
    }

    public void setAlturaMaxStoop(int alturaMaxStoop) {
        this.alturaMaxStoop = alturaMaxStoop;
    }

    public double getLatMaxAltura() {
        return latMaxAltura;
    }

    public void setLatMaxAltura(double latMaxAltura) {
        this.latMaxAltura = latMaxAltura;
    }

    public double getLonMaxAltura() {
        return lonMaxAltura;
    }

    public void setLonMaxAltura(double lonMaxAltura) {
        this.lonMaxAltura = lonMaxAltura;
    }

    public void setLatMaxClimb(double latMaxClimb) {
        this.latMaxClimb = latMaxClimb;
    }

    public void setLonMaxClimb(double lonMaxClimb) {
        this.lonMaxClimb = lonMaxClimb;
    }

    public void setLatMaxSpeed(double latMaxSpeed) {
        this.latMaxSpeed = latMaxSpeed;
    }

    public void setLonMaxSpeed(double lonMaxSpeed) {
        this.lonMaxSpeed = lonMaxSpeed;
    }

    public double getLatMaxStoop() {
        return latMaxStoop;
    }

    public void setLatMaxStoop(double latMaxStoop) {
        this.latMaxStoop = latMaxStoop;
    }

    public double getLonMaxStoop() {
        return lonMaxStoop;
    }

    public void setLonMaxStoop(double lonMaxStoop) {
        this.lonMaxStoop = lonMaxStoop;
    }

    public RealmList<bdPunto> getPuntos() {
        return puntos;
    }

    /**
     * This setter keeps the caller's list as it is, unlike setTramasBL and setUserGPS, which each
     * build a new RealmList.
     */
    public void setPuntos(RealmList<bdPunto> puntos) {
        this.puntos = puntos;
    }

    public RealmList<bdString> getTramasBL() {
        return tramasBL;
    }

    /**
     * Keeps one bdString per frame, in order.
     */
    public void setTramasBL(ArrayList<String> tramas) {
        // A new list replaces the old one, so a second call keeps only the second call's frames.
        // An empty ArrayList leaves the list empty, and a null one throws NullPointerException in
        // the loop.
        tramasBL = new RealmList<>();
        for (String trama : tramas) {
            // Each string gets its own bdString, in the same order, so ["A","B"] becomes two
            // records named A and B.
            bdString s = new bdString();
            s.setName(trama);
            tramasBL.add(s);
        }
    }

    public RealmList<bdUserGPS> getUserGPS() {
        return userGPS;
    }

    /**
     * Keeps one bdUserGPS per position, in order.
     */
    public void setUserGPS(ArrayList<LatLng> posiciones) {
        // The list is replaced here just as in setTramasBL, so earlier positions are dropped.
        userGPS = new RealmList<>();
        for (LatLng posicion : posiciones) {
            // Only latitude and longitude are copied, so LatLng(40.4,-3.7) becomes lat 40.4 and
            // lng -3.7.
            bdUserGPS gps = new bdUserGPS();
            gps.setLat(posicion.latitude);
            gps.setLng(posicion.longitude);
            userGPS.add(gps);
        }
    }
}

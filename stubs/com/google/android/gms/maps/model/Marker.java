package com.google.android.gms.maps.model;

// Stand-in for the Google Maps Android API's Marker: a marker on the map that Vista moves, turns,
// re-icons and shows. Nothing is drawn; it keeps its state for whoever reads it.
public class Marker {

    private LatLng position;
    private float rotation;
    private BitmapDescriptor icon;
    private boolean visible = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        rotation = options.rotation;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

package com.google.android.gms.maps;

// Stand-in for the Google Maps Android API's UiSettings: the map's own buttons, which the live and
// replay screens switch off. Kept, not drawn.
public class UiSettings {

    private boolean zoomControlsEnabled = true, myLocationButtonEnabled = true;

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

package com.google.android.gms.maps;

// Stand-in for the Google Maps Android API's OnMapReadyCallback: LiveMode and SimulationMode get
// their map through it.
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

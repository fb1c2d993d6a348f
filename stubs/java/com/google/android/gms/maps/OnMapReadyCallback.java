// Stand-in for the Google Maps API's OnMapReadyCallback (a host on the device).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

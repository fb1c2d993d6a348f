// Stand-in for the Google Maps API's UiSettings (a host on the device): the map's gesture and
// button switches, kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean scrollGestures = true;
    private boolean otherGestures = true;
    private boolean myLocationButton = true;

    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
        otherGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}

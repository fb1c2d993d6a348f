// Stand-in for the Google Maps API's BitmapDescriptor (a host on the device): a marker's image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

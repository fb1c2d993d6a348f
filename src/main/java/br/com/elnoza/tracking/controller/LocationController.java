/*
 * Turns an Android Location into a GeoLocation, either from a Location the caller supplies or from
 * the GPS provider's last known fix.
 */
package br.com.elnoza.tracking.controller;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import br.com.elnoza.tracking.model.GeoLocation;
import br.com.elnoza.tracking.util.PermissionsUtil;

class LocationController {

    private final Context mContext;

    public LocationController(Context context) {
        mContext = context;
    }

    /**
     * Requires both fine and coarse location permission; any exception, including one caused by a
     * null last known fix, is swallowed and the result stays null.
     */
    public GeoLocation getGPS(){
        GeoLocation geoLocation = null;
        if(PermissionsUtil.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionsUtil.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            try {
                LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // GeoLocation takes longitude first, then latitude.
                geoLocation = new GeoLocation(location.getLongitude(), location.getLatitude());
            } catch (Exception allExceptions){
                //ignore
            }
        }
        return geoLocation;
    }

    /**
     * No permission check and no system call: a null location simply gives null.
     */
    public GeoLocation getGPS(Location location){
        GeoLocation geoLocation = null;
        if(location != null)
            geoLocation = new GeoLocation(location.getLongitude(), location.getLatitude());
        return geoLocation;
    }
}

/*
 * Collects a snapshot of the device into a Device model: model name and OS release from Build,
 * coordinates from the Location passed to the constructor, connection type, whether the wearable
 * companion app is installed, the push token for the Config's project id, and the IMEI. Every
 * value is read each time getDeviceProfile runs; nothing is cached.
 */
package br.com.elnoza.tracking.controller;

import android.location.Location;
import android.os.Build;

import br.com.elnoza.tracking.model.Config;
import br.com.elnoza.tracking.model.Device;

class DeviceController {

    private final LocationController mLocationController;
    private final NetworkController mNetworkController;
    private final GCMController mGcmController;
    private final WearController mWearController;
    private final Config mConfig;
    private final Location mLocation;
    private final SerialNumberController mSerialNumberController;

    public DeviceController(LocationController locationController,
                            NetworkController networkController,
                            GCMController gcmController,
                            WearController wearController,
                            SerialNumberController serialNumberController,
                            Config config,
                            Location location) {
        mLocationController = locationController;
        mNetworkController = networkController;
        mGcmController = gcmController;
        mWearController = wearController;
        mConfig = config;
        mLocation = location;
        mSerialNumberController = serialNumberController;
    }

    public Device getDeviceProfile(){
        Device device = new Device();
        device.setModel(Build.MODEL);
        device.setOsVersion(String.valueOf(Build.VERSION.RELEASE));
        // Uses the caller's Location instead of asking the system, so a null location leaves the
        // geolocation null.
        device.setGeoLocation(mLocationController.getGPS(mLocation));
        device.setConnectionType(mNetworkController.getNetworkKind().toString());
        device.setWatch(mWearController.userUsesWatch());
        // The project id doubles as the GCM sender id; an IOException yields an empty token.
        device.setDevicePushHash(mGcmController.getGcmId(mConfig.getmProjectId()));
        device.setImei(mSerialNumberController.getImei());
        return device;
    }

}

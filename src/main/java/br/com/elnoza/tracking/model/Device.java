/*
 * Describes the device for the tracking payload, with Gson names mapping each field to its JSON
 * key. The constructor fixes the operating system to the OS constant. OS and imei are transient,
 * so Gson leaves them out of the serialized tree, which is why the report sender adds the IMEI
 * under its own key. Boxed Boolean and plain strings let unset values stay null.
 */
package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Device implements Serializable{

    @SerializedName("deviceOS")
    private String operationSystem;
    @SerializedName("deviceOSVersion")
    private String osVersion;
    @SerializedName("deviceModel")
    private String model;
    @SerializedName("gps")
    private GeoLocation geoLocation;
    @SerializedName("devicePushHash")
    private String devicePushHash;
    @SerializedName("watch")
    private Boolean watch;
    @SerializedName("connectionType")
    private String connectionType;

    /**
     * Transient, so it never appears in JSON itself; it reaches the output only through
     * operationSystem.
     */
    private final transient String OS = "ANDROID"; //Always set ANDROID value
    private transient String imei;

    public Device() {
        this.operationSystem = OS;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDevicePushHash() {
        return devicePushHash;
    }

    public void setDevicePushHash(String devicePushHash) {
        this.devicePushHash = devicePushHash;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public GeoLocation getGeoLocation() {
        return geoLocation;
    }

    public void setGeoLocation(GeoLocation geoLocation) {
        // Missing location is reported as 0,0
        if(geoLocation == null){
            // A null argument therefore never leaves geoLocation null, though a Device whose
            // setter is never called still has a null location.
            this.geoLocation = new GeoLocation(0d, 0d);
        } else {
            this.geoLocation = geoLocation;
        }
    }

    public Boolean getWatch() {
        return watch;
    }

    public void setWatch(Boolean watch) {
        this.watch = watch;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }
}

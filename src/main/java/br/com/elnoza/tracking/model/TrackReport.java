/*
 * Bundles the parts of one tracking event. Navigation, device and user app info are Gson-named
 * fields, while the fingerprint flag, URL and movement recognition are transient and so skipped by
 * Gson. The report sender reads each part separately, passing the URL to the navigation object and
 * sending the flag and recognition under keys of its own. Every field starts null, and the sender
 * skips the device, user info, navigation and recognition parts when they are null.
 */
package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The object that contains all info about event
 */

public class TrackReport implements Serializable {
    @SerializedName("NavigationInfo")
    private Navigation navigationInfo;
    /**
     * Sent only alongside navigation info, under the TouchId key.
     */
    private transient Boolean useFingerPrint;
    private transient String url;
    private transient Recognition recognition;
    @SerializedName("DeviceInfo")
    private Device device;
    @SerializedName("UserAppInfo")
    private UserAppInfo userAppInfo;

    public Navigation getNavigationInfo() {
        return navigationInfo;
    }

    public void setNavigationInfo(Navigation navigationInfo) {
        this.navigationInfo = navigationInfo;
    }

    public Boolean getUseFingerPrint() {
        return useFingerPrint;
    }

    public void setUseFingerPrint(Boolean useFingerPrint) {
        this.useFingerPrint = useFingerPrint;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Recognition getRecognition() {
        return recognition;
    }

    public void setRecognition(Recognition recognition) {
        this.recognition = recognition;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public UserAppInfo getUserAppInfo() {
        return userAppInfo;
    }

    public void setUserAppInfo(UserAppInfo userAppInfo) {
        this.userAppInfo = userAppInfo;
    }
}

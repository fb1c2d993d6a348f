/*
 * Gives app code one shared object for device facts: an identifier, storage and network state, the
 * app version and a media folder. getInstance keeps a single instance and swaps in the newest
 * Context on each call, so every method uses whichever Context was passed last.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;

public class Device {

    private static Device device;
    private Context context;

    private Device(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static Device getInstance(Context context) {
        if (device == null) {
            device = new Device(context);
        } else {
            device.setContext(context);
        }

        return device;
    }

    /**
     * Uses the telephony device id, and falls back to Settings.Secure.ANDROID_ID when
     * Strings.isNullOrWhite rejects it.
     */
    public String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String deviceID = telephonyManager.getDeviceId();

        if (Strings.isNullOrWhite(deviceID)) {
            deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return deviceID;
    }

    public boolean hasSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns "0.0.0" if the package lookup throws.
     */
    public String getVersionApplication() {
        String versionName = "0.0.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }

        return versionName;
    }

    /**
     * Resolves an AppMedia folder inside the public DCIM directory, creating it and any missing
     * parents when it does not exist yet.
     */
    public File getFilesDir(){
        File file =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AppMedia");

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }
}

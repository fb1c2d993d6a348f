/*
 * Reads the device IMEI through TelephonyManager and returns an empty string if the lookup throws,
 * for example a SecurityException when the phone-state permission is missing.
 */
package br.com.elnoza.tracking.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SerialNumberController {

    private final Context mContext;

    public SerialNumberController(Context context) {
        mContext = context;
    }

    public String getImei() {
        TelephonyManager phoneMgr;
        String imei = "";
        try {
            phoneMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can also return null, for example on devices without telephony, and that
            // null is returned unchanged.
            imei = phoneMgr.getDeviceId();
        } catch (Exception e) {
            //ignore
        }

        return imei;
    }
}

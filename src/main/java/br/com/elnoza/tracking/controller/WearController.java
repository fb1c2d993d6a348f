/*
 * Reports whether the wearable companion app package is installed, and that is taken as the sign
 * that the user has a watch.
 */
package br.com.elnoza.tracking.controller;

import android.content.Context;
import android.content.pm.PackageManager;

public class WearController {

    private final String WEAR_APP_PACKAGE = "com.google.android.wearable.app";
    private final Context mContext;

    public WearController(Context context) {
        mContext = context;
    }

    public boolean userUsesWatch() {
        boolean isInstalled = false;
        try {
            // Only the package's presence matters: the returned info is discarded, and a missing
            // package raises NameNotFoundException, which gives false.
            mContext.getPackageManager().getPackageInfo(WEAR_APP_PACKAGE, PackageManager.GET_META_DATA);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }
}

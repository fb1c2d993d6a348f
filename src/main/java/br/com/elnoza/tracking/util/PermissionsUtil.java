/*
 * Reports whether a permission is held. Below API 23 (M) the check returns true without asking,
 * and from M on it asks ContextCompat.
 */
package br.com.elnoza.tracking.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionsUtil {

    public static boolean hasPermission(Context context, String perm) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }
}

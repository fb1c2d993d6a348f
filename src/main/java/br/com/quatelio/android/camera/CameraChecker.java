package br.com.quatelio.android.camera;

import android.content.Context;
import android.os.Build;

/**
 * Verifica a câmera sem abri-la.
 */
public class CameraChecker {

    private CameraChecker() {
    }

    /**
     * A consulta pelo PackageManager existe desde o Android 2.3 (API 9).
     */
    public static boolean canCheckCamera(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasCamera(Context context) {
        return CameraConfiguration.hasCamera(context);
    }
}

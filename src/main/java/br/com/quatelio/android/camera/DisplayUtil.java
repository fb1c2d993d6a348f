/*
 * Reads the rotation of the device's default display through WindowManager as a Surface.ROTATION_*
 * constant; CameraConfiguration2 pairs this value with the sensor orientation.
 */
package br.com.quatelio.android.camera;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {
    private DisplayUtil() {
    }

    public static int getDefaultDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getRotation();
    }
}

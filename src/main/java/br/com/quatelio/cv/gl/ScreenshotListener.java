/*
 * Callback that receives either the captured bitmap or an integer error code.
 */
package br.com.quatelio.cv.gl;

import android.graphics.Bitmap;

public interface ScreenshotListener {
    void screenshotTaken(Bitmap screenshot);

    void screenshotFailed(int error);
}

// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import android.hardware.Camera;

/**
 * A camera capturer, found by the device name the engine gives each camera:
 * "Camera N, Facing front|back, Orientation O".
 */
public class VideoCapturerAndroid {
    public interface CameraErrorHandler {
        void onCameraError(String errorDescription);
    }

    private int cameraId;
    private final CameraErrorHandler errorHandler;

    private VideoCapturerAndroid(int cameraId, CameraErrorHandler errorHandler) {
        this.cameraId = cameraId;
        this.errorHandler = errorHandler;
    }

    /** @return the capturer of the camera with that name, or null when the device has none */
    public static VideoCapturerAndroid create(String name, CameraErrorHandler errorHandler) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (deviceName(i).equals(name)) {
                return new VideoCapturerAndroid(i, errorHandler);
            }
        }
        return null;
    }

    static String deviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    /** Moves to the next camera; the handler is told when the device has only one. */
    public boolean switchCamera(Runnable switchDoneEvent) {
        if (Camera.getNumberOfCameras() < 2) {
            if (errorHandler != null) errorHandler.onCameraError("No camera to switch to");
            return false;
        }
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        if (switchDoneEvent != null) switchDoneEvent.run();
        return true;
    }
}

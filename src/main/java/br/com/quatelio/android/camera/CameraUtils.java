package br.com.quatelio.android.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Configuração da câmera (Camera1) para leitura: resoluções, flash e zoom.
 */
public class CameraUtils {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private CameraUtils() {
    }

    /**
     * Tamanho da tela padrão em pixels.
     */
    @SuppressWarnings("deprecation")
    public static Point findScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return new Point(display.getWidth(), display.getHeight());
    }

    /**
     * Escolhe e aplica o tamanho de preview da proporção da tela com a altura mais próxima.
     */
    public static Point configPreviewResolution(Camera camera, Context context) {
        Camera.Size size = CameraConfiguration.chooseOptimalPreviewSize(context, camera);
        return new Point(size.width, size.height);
    }

    /**
     * Escolhe e aplica o menor tamanho de foto com pelo menos o tamanho mínimo (largura e altura),
     * ou o maior tamanho quando nenhum basta.
     */
    public static Point findPhotoResolution(Camera camera, Point minimumSize) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size s : sizes) {
            if (largest == null || s.width * s.height > largest.width * largest.height) {
                largest = s;
            }
            if (s.width >= minimumSize.x && s.height >= minimumSize.y
                    && (best == null || s.width * s.height < best.width * best.height)) {
                best = s;
            }
        }
        if (best == null) {
            best = largest;
        }
        if (best == null) {
            Camera.Size current = params.getPictureSize();
            return new Point(current.width, current.height);
        }
        params.setPictureSize(best.width, best.height);
        camera.setParameters(params);
        return new Point(best.width, best.height);
    }

    /**
     * Desliga o flash, quando a câmera o tem.
     */
    public static void configFlash(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }

    /**
     * Volta o zoom ao mínimo, quando a câmera tem zoom.
     */
    public static void configZoom(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported() && params.getZoom() != 0) {
            params.setZoom(0);
            camera.setParameters(params);
        }
    }
}

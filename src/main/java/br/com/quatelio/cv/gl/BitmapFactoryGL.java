package br.com.quatelio.cv.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Decodes camera pictures into bitmaps small enough to be uploaded as one GL texture.
 */
public class BitmapFactoryGL {
    /**
     * Largest texture side that GLES 2 devices commonly support.
     */
    public static final int MAX_TEXTURE_SIZE = 2048;

    private BitmapFactoryGL() {
    }

    /**
     * Decodes a JPEG taken by the camera, subsampled by powers of two until both sides fit in
     * {@link #MAX_TEXTURE_SIZE}, as a mutable ARGB_8888 bitmap.
     */
    public static Bitmap decodePicture(byte[] jpeg, Camera camera) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        int w = options.outWidth, h = options.outHeight;
        if ((w <= 0 || h <= 0) && camera != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            w = size.width;
            h = size.height;
        }
        int sample = 1;
        while (w / sample > MAX_TEXTURE_SIZE || h / sample > MAX_TEXTURE_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (bitmap == null) {
            throw new IOException("Invalid picture");
        }
        return bitmap;
    }
}

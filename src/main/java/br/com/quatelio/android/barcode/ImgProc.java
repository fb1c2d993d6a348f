/*
 * Static facade that picks an image-processing backend once, when the class loads. The static
 * block probes two optional libraries by reflection and records whether each is present and
 * whether its native part reports ready. unsharpMask and blur try the CV library first, then the
 * native image library, then the plain image library. With no library they copy src into dst
 * unchanged, and findThreshold falls back to the pure-Java Thresholding.
 */
package br.com.quatelio.android.barcode;

import android.util.Log;

import br.com.quatelio.cv.color.thresholding.BalancedThresholding;
import br.com.quatelio.cv.imgproc.BoxBlur;
import br.com.quatelio.cv.imgproc.UnsharpMask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ImgProc {
    private static final String LOG_TAG = "ImgProc";
    
    private static final boolean HAS_IMG_LIB;
    private static final boolean HAS_IMG_LIB_NATIVE;

    private static final boolean HAS_CV_LIB;
    private static final boolean HAS_CV_LIB_NATIVE;

    private ImgProc() {
    }

    static {
        // Both flags stay false if any step of the probe fails.
        boolean hasImgLib = false;
        boolean hasImgLibNative = false;

        try {
            // Looked up by name so a missing library produces a log message instead of a
            // class-loading failure.
            Class<?> imgLib = Class.forName("br.com.quatelio.img.LibImgUtils");
            Method imgLibLoad = imgLib.getMethod("isCoreCarregado");

            // The static method is invoked with a null receiver, and its Boolean result marks the
            // native part as available.
            hasImgLibNative = (Boolean) imgLibLoad.invoke(null);
            // Set only after the invoke succeeds, so a class that is found but whose invoke fails
            // still counts as absent.
            hasImgLib = true;
        } catch (ClassNotFoundException e) {
            Log.w(LOG_TAG, "ScopusImgLib not found");
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "ScopusImgLib found, but not compatible");
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }

        HAS_IMG_LIB = hasImgLib;
        HAS_IMG_LIB_NATIVE = hasImgLibNative;

        boolean hasCvLib = false;
        boolean hasCvLibNative = false;

        try {
            Class<?> cvLib = Class.forName("br.com.quatelio.cv.NativeLib");
            Method cvLibLoad = cvLib.getMethod("isSupported");

            hasCvLibNative = (Boolean) cvLibLoad.invoke(null);
            hasCvLib = true;
        } catch (ClassNotFoundException e) {
            Log.w(LOG_TAG, "ScopusCvLib not found");
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "ScopusCvLib found, but not compatible");
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }

        HAS_CV_LIB = hasCvLib;
        HAS_CV_LIB_NATIVE = hasCvLibNative;

        Log.d(LOG_TAG, "Reparador1D has ImgLib: " + HAS_IMG_LIB);
        Log.d(LOG_TAG, "Reparador1D has ImgLib (Native): " + HAS_IMG_LIB_NATIVE);
        Log.d(LOG_TAG, "Reparador1D has CvLib: " + HAS_CV_LIB);
        Log.d(LOG_TAG, "Reparador1D has CvLib (Native): " + HAS_CV_LIB_NATIVE);
    }

    public static boolean available() {
        // True if either library class was found, even when its native part is not available.
        return HAS_CV_LIB || HAS_IMG_LIB;
    }

    /**
     * Every library branch runs on a single channel (1); with no library, dst receives an exact
     * copy, so it must be at least src.length long.
     */
    public static void unsharpMask(byte[] src, byte[] dst, int width,
            int height, float amount, int radius, int threshold) {
        if (HAS_CV_LIB) {
            int numChannels = 1;

            UnsharpMask.execute(src, dst, width, height, numChannels, amount,
                    radius, threshold);
        } else if (HAS_IMG_LIB_NATIVE) {
            int colorspace = 1;

            UnsharpMask.execute(src, dst,
                    width, height, colorspace, amount, radius, threshold);
        } else if (HAS_IMG_LIB) {
            UnsharpMask.execute(src, dst, width,
                    height, 1, amount, radius, threshold);
        } else
            System.arraycopy(src, 0, dst, 0, src.length);
    }

    /**
     * Uses the same backend order and copy fallback as unsharpMask.
     */
    public static void blur(byte[] src, byte[] dst, int width, int height,
            int hRadius, int vRadius, int iterations) {
        if (HAS_CV_LIB) {
            int numChannels = 1;

            BoxBlur.execute(src, dst, width, height, numChannels, hRadius,
                    vRadius, iterations);
        } else if (HAS_IMG_LIB_NATIVE) {
            int colorspace = 1;

            BoxBlur.execute(src, dst, width,
                    height, colorspace, hRadius, vRadius, iterations);
        } else if (HAS_IMG_LIB) {
            BoxBlur.execute(src, dst, width,
                    height, 1, hRadius, vRadius, iterations);
        } else
            System.arraycopy(src, 0, dst, 0, src.length);
    }

    public static int findThreshold(byte[] data) {
        // Returns a single threshold for the whole array, from the CV library when present,
        // otherwise from the iterative Java search.
        return HAS_CV_LIB ? BalancedThresholding.find1D(data) : Thresholding.find(data);
    }
}

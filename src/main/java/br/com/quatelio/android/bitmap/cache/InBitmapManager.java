package br.com.quatelio.android.bitmap.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Pool of mutable bitmaps offered to BitmapFactory as inBitmap. Below HONEYCOMB there is no pool,
 * and released bitmaps are recycled.
 */
public class InBitmapManager {

  private static final String LOG_TAG = InBitmapManager.class.getSimpleName();

  private final Set<SoftReference<Bitmap>> mReusableBitmaps;

  public InBitmapManager() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      mReusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
    } else {
      mReusableBitmaps = null;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void addInBitmap(BitmapFactory.Options outputOpts) {
    // get reads outWidth, outHeight and inSampleSize, so these must be filled before this call.
    // inBitmap stays null when nothing fits. inMutable makes the decoded result mutable, so
    // release can put it back in the pool.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      outputOpts.inBitmap = get(outputOpts);
      outputOpts.inMutable = true;
    }
  }

  /**
   * Logs whether the inBitmap of the decode options was reused for the
   * output image, with messages such as:
   * 
   * <pre>
   * I/InBitmapManager: inBitmap has been successfully reused (512 x 256)
   * I/InBitmapManager: inBitmap has been ignored (205 x 512)
   * </pre>
   */
  @SuppressWarnings("unused")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void logInBitmap(BitmapFactory.Options inputOpts, Bitmap outputImage) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && outputImage != null) {
      final String size = String.format(Locale.US, "(%d x %d)",
          outputImage.getWidth(), outputImage.getHeight());
      if (outputImage != null && outputImage == inputOpts.inBitmap)
        Log.i(LOG_TAG, "inBitmap has been successfully reused " + size);
      else if (outputImage != null)
        Log.i(LOG_TAG, "inBitmap has been ignored " + size);
    }
  }

  /**
   * @param options - BitmapFactory.Options with out* options populated
   * @return Bitmap that case be used for inBitmap
   */
  private Bitmap get(BitmapFactory.Options options) {
    Bitmap bitmap = null;

    // The pool is only consulted when inSampleSize is 1.
    if (options.inSampleSize != 1) 
    return bitmap;

    if (mReusableBitmaps == null || mReusableBitmaps.isEmpty())
    return bitmap;

    // Iterating a synchronized set requires holding its lock explicitly.
    synchronized (mReusableBitmaps) {
      final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
      Bitmap item;
      while (iterator.hasNext()) {
        item = iterator.next().get();
        // Entries whose bitmap was collected, or is immutable, are dropped while scanning.
        if (null != item && item.isMutable()) {
          if (canUseForInBitmap(item, options)) {
            bitmap = item;
            // Taken out of the pool so the same bitmap is never handed to two decodes.
            iterator.remove();
            break;
          }
        } else {
          iterator.remove();
        }
      }
    }
    return bitmap;
  }

  /**
   * Keeps a mutable bitmap for later reuse; otherwise, or when reuse is
   * not available, recycles it.
   */
  public void release(Bitmap bitmap) {
    if (mReusableBitmaps != null) {
      synchronized (mReusableBitmaps) {
        if (bitmap.isMutable()) {
          mReusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
        } else {
          bitmap.recycle();
        }
      }
    } else {
      bitmap.recycle();
    }
  }

  /**
   * @param candidate The bitmap we are checking
   * @param targetOptions The decode options of the target image
   * @return True if {@code candidate} can be used for inBitmap sampling
   *         of the image described by {@code targetOptions}
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static boolean canUseForInBitmap(Bitmap candidate,
      BitmapFactory.Options targetOptions) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // From KITKAT on, a candidate fits if its allocation holds the sampled target in the
      // candidate's config. For example, 1024x768 at sample size 2 in ARGB_8888 needs 512 * 384 *
      // 4 = 786432 bytes.
      final int width = targetOptions.outWidth / targetOptions.inSampleSize;
      final int height = targetOptions.outHeight / targetOptions.inSampleSize;
      final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
      return byteCount <= candidate.getAllocationByteCount();
    } else if (candidate.getWidth() == targetOptions.outWidth
        && candidate.getHeight() == targetOptions.outHeight
        && targetOptions.inSampleSize == 1) {
      return true;
    }
    return false;
  }

  /**
   * @return The number of bytes used per pixel for the given
   * bitmap {@code config}
   */
  private static int getBytesPerPixel(Bitmap.Config config) {
    if (config == Bitmap.Config.ARGB_8888) {
      return 4;
    } else if (config == Bitmap.Config.RGB_565 
        || config == Bitmap.Config.ARGB_4444) {
      return 2;
    } else if (config == Bitmap.Config.ALPHA_8) {
      return 1;
    }
    // Any other config is counted as 1 byte per pixel.
    return 1;
  }
}

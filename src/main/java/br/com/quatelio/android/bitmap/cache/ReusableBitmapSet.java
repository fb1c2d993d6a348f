package br.com.quatelio.android.bitmap.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReusableBitmapSet {

  private Set<SoftReference<Bitmap>> mBitmaps;

  public ReusableBitmapSet() {
    mBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>()); 
  }

  /**
   * Returns a pooled mutable bitmap with exactly this width, height and config, and takes it out
   * of the pool. If none matches, a new bitmap is created when create is true; otherwise null is
   * returned.
   */
  public Bitmap get(int width, int height, Bitmap.Config config, boolean create) {
    Bitmap bitmap = null;

    synchronized (mBitmaps) {
      final Iterator<SoftReference<Bitmap>> iterator = mBitmaps.iterator();
      Bitmap item;

      while (iterator.hasNext()) {
        item = iterator.next().get();

        if (null != item && item.isMutable()) {
          
          if (isBitmapCompatible(item, width, height, config)) {
            bitmap = item;
            // Remove from reusable set so it can't be used again
            iterator.remove();
            break;
          }

        } else {
          // Remove from the set if the reference has been cleared.
          iterator.remove();
        }
      }
    }
    
    if (null == bitmap && create)
      bitmap = Bitmap.createBitmap(width, height, config);

    return bitmap;
  }

  /**
   * Keeps a mutable bitmap for later reuse (recycled when its reference is
   * cleared); an immutable bitmap is recycled right away.
   */
  public void release(Bitmap bitmap) {
    synchronized (mBitmaps) {
      if (bitmap.isMutable()) {
        mBitmaps.add(new SoftReference<Bitmap>(bitmap) {
          @Override
          public void clear() {
            Bitmap bitmap = get();
            if (bitmap != null)
              bitmap.recycle();
            super.clear();
          }
        });
      } else {
        bitmap.recycle();
      }
    }
  }

  private boolean isBitmapCompatible(Bitmap candidate,
      int width, int height, Bitmap.Config config) {
    // The match must be exact; a larger bitmap is not accepted.
    return candidate.getWidth() == width &&
        candidate.getHeight() == height && 
        candidate.getConfig().equals(config);
  }

}

package br.com.quatelio.android.bitmap.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * {@link BitmapDrawable} kept by {@link BitmapLruCache}: it knows the memory its bitmap takes and
 * whether a cache holds it. When it leaves the cache its bitmap is recycled if the
 * {@link RecyclePolicy} allows.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {

	private final RecyclePolicy mRecyclePolicy;

	private boolean mCached;

	public CacheableBitmapDrawable(Resources res, Bitmap bitmap, RecyclePolicy recyclePolicy) {
		super(res, bitmap);
		mRecyclePolicy = recyclePolicy;
	}

	/**
	 * @return The size of the bitmap's pixels in bytes, 0 when there is no bitmap.
	 */
	public int getMemorySize() {
		Bitmap bitmap = getBitmap();
		return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
	}

	/**
	 * Marks this drawable as held, or no longer held, by a cache.
	 */
	public synchronized void setCached(boolean cached) {
		mCached = cached;
		Bitmap bitmap = getBitmap();
		if (!mCached && mRecyclePolicy.canRecycle() && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}

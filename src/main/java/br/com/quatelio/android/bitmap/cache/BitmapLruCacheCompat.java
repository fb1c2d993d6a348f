/*
 * Caches drawables in a support-library LruCache whose size is the sum of their memory sizes,
 * setting each drawable's cached flag when it goes in through putCached and clearing it when the
 * entry is evicted, removed or replaced.
 */
package br.com.quatelio.android.bitmap.cache;

import android.support.v4.util.LruCache;

public class BitmapLruCacheCompat<K> extends LruCache<K, CacheableBitmapDrawable> {

	public BitmapLruCacheCompat(int maxSize) {
		super(maxSize);
	}

	public CacheableBitmapDrawable putCached(K key, CacheableBitmapDrawable value) {
		CacheableBitmapDrawable previousValue;

		// A null value is skipped because LruCache rejects null values.
		if (value != null) {
			value.setCached(true);
			previousValue = super.put(key, value);
		} else {
			previousValue = null;
		}

		return previousValue;
	}

	@Override
	protected int sizeOf(K key, CacheableBitmapDrawable value) {
		return value.getMemorySize();
	}

	@Override
	protected void entryRemoved(boolean evicted, K key, CacheableBitmapDrawable oldEntry, CacheableBitmapDrawable newEntry) {
		super.entryRemoved(evicted, key, oldEntry, newEntry);
		oldEntry.setCached(false);
	}
}

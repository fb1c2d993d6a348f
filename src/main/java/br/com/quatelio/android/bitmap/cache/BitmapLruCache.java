package br.com.quatelio.android.bitmap.cache;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.LruCache;

/**
 * Implementation of an {@link LruCache} for {@link CacheableBitmapDrawable}s which keeps the cached state of each
 * drawable up to date as it is added to or removed from the cache.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapLruCache<K> extends LruCache<K, CacheableBitmapDrawable> {

	/**
	 * Construct a {@link LruCache} with the specified max size of the cache in bytes
	 * 
	 * @param maxSize
	 *            The max size of the cache in bytes
	 */
	public BitmapLruCache(int maxSize) {
		super(maxSize);
	}

	/**
	 * Puts an item in the cache, marking it as cached. A <code>null</code> value is ignored.
	 * 
	 * @param key
	 *            The key to associate with the {@link CacheableBitmapDrawable}
	 * @param value
	 *            The {@link CacheableBitmapDrawable} to cache
	 * 
	 * @return The {@link CacheableBitmapDrawable} if one was already associated with the given key, or <code>null</code> if
	 *         there was no previous {@link CacheableBitmapDrawable}
	 */
	public CacheableBitmapDrawable putCached(K key, CacheableBitmapDrawable value) {
		CacheableBitmapDrawable previousValue;

		// A null value is never stored or marked, and any existing entry for the key stays
		// untouched.
		if (value != null) {
			value.setCached(true);
			previousValue = super.put(key, value);
		} else {
			previousValue = null;
		}

		return previousValue;
	}


	/**
	 * Calculate the memory size of an entry. Size is calculated in {@code byte}s.
	 * 
	 * @see LruCache#sizeOf(Object, Object)
	 * 
	 * @param key
	 *            The key used to store the {@link CacheableBitmapDrawable}
	 * @param value
	 *            The {@link CacheableBitmapDrawable} which resides in the cache
	 */
	@Override
	protected int sizeOf(K key, CacheableBitmapDrawable value) {
		// The returned size must be in the same unit as maxSize (bytes), so the limit is applied
		// to memory used, not to the number of entries.
		return value.getMemorySize();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Afterwards the removed entry is marked via {@link CacheableBitmapDrawable#setCached(boolean)} as no longer cached.
	 */
	@Override
	protected void entryRemoved(boolean evicted,
			K key,
			CacheableBitmapDrawable oldEntry,
			CacheableBitmapDrawable newEntry) {
		super.entryRemoved(evicted, key, oldEntry, newEntry);
		// Called on eviction, on explicit removal and on replacement through put; oldEntry is
		// always the drawable leaving the cache.
		oldEntry.setCached(false);
	}


}

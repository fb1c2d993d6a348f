package br.com.quatelio.android.bitmap.cache;

import android.os.Build;

/**
 * Enum used to determine if bitmaps should be recycled.
 */
public enum RecyclePolicy {
	/**
	 * Bitmap recycling is disabled. Bitmaps will not have <code>recycle()</code> called on them and instead will be handled by the 
	 * GarbageCollector.
	 */
	DISABLED,

	/**
	 * Bitmap recycling is enabled on devices running SDK &lt; {@value Build.VERSION_CODES#HONEYCOMB}. On devices running 
	 * SDK &gt;= {@value Build.VERSION_CODES#HONEYCOMB} bitmaps are not recycled.
	 */
	PRE_HONEYCOMB_ONLY,

	/**
	 * Bitmap recycling is always enabled.
	 */
	ALWAYS;

	/**
	 * @return True if this {@link RecyclePolicy} allows bitmap recycling
	 */
	public boolean canRecycle() {
		boolean canRecycle;

		switch (this) {
			case PRE_HONEYCOMB_ONLY:
				// Recycling is allowed only on SDK levels below HONEYCOMB.
				canRecycle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? false : true;
				break;
			case ALWAYS:
				canRecycle = true;
				break;
			default:
				// DISABLED reaches this branch, so it never allows recycling.
				canRecycle = false;
				break;
		}

		return canRecycle;
	}
}

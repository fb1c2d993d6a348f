/*
 * Draws a ViewPager's pages so that the page nearest the scroll centre is drawn last and therefore
 * sits on top. The adapter passed to setAdapter is wrapped in ProxyAdapter, which records each
 * instantiated page object's adapter position in a weak map and sets a dirty flag whenever pages
 * are created, destroyed or repositioned. onPageScrolled stores the current position and offset
 * and sets the same flag. When the framework asks for drawing order, the flag triggers
 * updateChildDrawingOrder, which maps child views to positions through extractView and sorts
 * pooled Item records by distance from the centre.
 */
package br.com.quatelio.android.pager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import br.com.quatelio.android.pager.transform.DrawerPageTransformer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.WeakHashMap;

public class CentralViewPager extends ViewPager {

	/**
	 * Last page index and fraction reported by onPageScrolled; their rounded sum picks the page
	 * treated as the centre.
	 */
	private float mCurrentPosition = -1;
	private float mCurrentOffset = 0;
	
	/**
	 * Starts true so the first draw builds the order; scrolling and every adapter change set it
	 * again, and only a completed rebuild clears it.
	 */
	private boolean mShouldReorder = true;

	public CentralViewPager(Context context) {
		super(context);
		// Without this the ViewGroup ignores getChildDrawingOrder and draws children in index
		// order.
		setChildrenDrawingOrderEnabled(true);
		setPageTransformer(false, new DrawerPageTransformer());
	}

	public CentralViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
		setPageTransformer(false, new DrawerPageTransformer());
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mObjToPosition.clear();
	}
	
	/**
	 * Sorted Item records; entry i gives the child index to draw at step i.
	 */
	private List<Item> mDrawingOrder = new ArrayList<Item>();
	private Comparator<Item> mDrawingComparator = new StandardItemComparator();
	/**
	 * Weak keys let page objects that nothing else references drop out of the mapping.
	 */
	private WeakHashMap<Object, Integer> mObjToPosition = new WeakHashMap<Object, Integer>();
	/**
	 * Child index to adapter position, rebuilt on every reorder.
	 */
	private SparseIntArray mChildToPosition = new SparseIntArray();
	
	@Override
	public void setAdapter(PagerAdapter newAdapter) {
	    // Wrapping routes instantiate, destroy and getItemPosition through the tracking code; the
	    // offscreen limit is the page count capped at 4.
	    super.setAdapter(new ProxyAdapter(newAdapter));
	    setOffscreenPageLimit(Math.min(newAdapter.getCount(), 4));
	}
	
	@Override
	public PagerAdapter getAdapter() {
	    // Unwraps the proxy so callers get back the adapter they set.
	    return super.getAdapter() == null ? 
	    		null : ((ProxyAdapter) super.getAdapter()).adapter;
	}
	
	// This is lazy update: we try to rebuild mapping and total ordering only when it's needed.
	// - when new fragment/view is instantiated/deleted (in Proxy Adapter)
	// - on scroll change. 
	private void updateChildDrawingOrder() {		
		// Update drawing order when any object is instantiated or deleted.
		mChildToPosition.clear();
		// Finds each tracked object's view among the current children by identity; a tracked
		// object with no view, or whose view is not a child, throws.
		for (Object obj : mObjToPosition.keySet()) {
			View view = extractView(obj);
			if (view == null){
				throw new IllegalStateException("Could not get view for " + obj.getClass().getSimpleName());
			}
			final int position = mObjToPosition.get(obj);
			int k = 0;
			for (; k < getChildCount(); k++) {
				if (getChildAt(k) == view) {
					mChildToPosition.put(k, position);
					break;
				}
			}
			if (k >= getChildCount()) { throw new IllegalStateException(""); }
		}
		
		// Example: position 3 with offset 0.6 rounds to 4, so the child at position 4 gets
		// distance 0 and the child at position 2 gets distance -2.
		final int middleIndex = Math.round(mCurrentPosition + mCurrentOffset);
		// Update order for fast access during scroll
		synchronized(mDrawingOrder) {
			for (Item it : mDrawingOrder) { it.release(); }
			mDrawingOrder.clear();
			
			for (int i = 0; i < getChildCount(); i++) {
				// A child with no tracked object reads position 0, the SparseIntArray default for
				// a missing key.
				final int position = mChildToPosition.get(i);
				Item item = Item.get();
				item.set(i, position - middleIndex);			
				mDrawingOrder.add(item);
			}
			
			Collections.sort(mDrawingOrder, mDrawingComparator);
		}
		mShouldReorder = false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private View extractView(Object obj) {
		View view = null;
		if (obj instanceof View) { view = (View) obj; }
		else if (obj instanceof Fragment) {	view = ((Fragment) obj).getView(); }
		else {
			// android.app.Fragment may not be available. Lets try it without raising
			// error if it's missing.
			try {
				// Probes for the platform Fragment class first, so a missing class is caught
				// instead of failing on the instanceof below.
				Class.forName("android.app.Fragment");
				if (obj instanceof android.app.Fragment &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view = ((android.app.Fragment) obj).getView();
				} 
			} catch (ClassNotFoundException e) {
			}
			// No view found yet - lets try duck typing to get view object
			if (view == null) {
				try {
					// Last resort: any object with a public no-argument getView; reflection
					// failures are swallowed and end in the exception below.
					Method getView = obj.getClass().getMethod("getView");
					view = (View) getView.invoke(obj);
				} catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {
				} catch (IllegalArgumentException e) { } catch (InvocationTargetException e) { }
			}
		}
		if ( view == null) {
			throw new IllegalArgumentException("Unexpected object type: " +
											   obj.getClass().getSimpleName());
		}
		return view;
	}
	
	@Override
	protected void onPageScrolled(int position, float offset,
			int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		mCurrentPosition = position;
		mCurrentOffset = offset;
		mShouldReorder = true;
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// A changed child count also forces a rebuild; if the counts still differ afterwards, the
		// default order is used.
		if (mShouldReorder || mDrawingOrder.size() != childCount) { updateChildDrawingOrder(); }
		return mDrawingOrder.size() != childCount ? 
				super.getChildDrawingOrder(childCount, i) : mDrawingOrder.get(i).childIndex;
	}
	
	private static class StandardItemComparator implements Comparator<Item> {
		@Override
		public int compare(Item lhs, Item rhs) {
			int ld = Math.abs(lhs.distance);
			int rd = Math.abs(rhs.distance);
			// Larger absolute distance sorts first, so farther pages are drawn earlier and lie
			// underneath. On a tie, the positive side sorts first, so distances -2,-1,0,1,2 are
			// drawn in the order 2,-2,1,-1,0, with the centre page on top.
			return ld != rd ? rd - ld : 
				lhs.distance != rhs.distance ? 
						(lhs.distance > 0 ? -1 : 1) : 0;
		}
	}
	
	private class ProxyAdapter extends PagerAdapter {
		private PagerAdapter adapter;
		
		public ProxyAdapter(PagerAdapter adapter) {
			super();
			this.adapter = adapter;
		}
		
		@Override
		public int getCount() {
			return adapter.getCount();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return adapter.isViewFromObject(view, object);
		}
		
		@Override
		public void startUpdate(View container) {
			adapter.startUpdate(container);
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			adapter.startUpdate(container);
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			Object obj = adapter.instantiateItem(container, position);
			// Recording the position before returning lets the next draw place the new page.
			mObjToPosition.put(obj, position);
			mShouldReorder = true;
			return obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object obj = adapter.instantiateItem(container, position);
			mObjToPosition.put(obj, position);
			mShouldReorder = true;
			return obj;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			// The mapping entry is removed before delegating, so the destroyed object is never
			// looked up again.
			mObjToPosition.remove(object);
			mShouldReorder = true;
			adapter.destroyItem(container, position, object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mObjToPosition.remove(object);
			mShouldReorder = true;
			adapter.destroyItem(container, position, object);
		}
		
		@Override
		public void setPrimaryItem(View container, int position, Object object) {
			adapter.setPrimaryItem(container, position, object);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			adapter.setPrimaryItem(container, position, object);
		}
		
		@Override
		public void finishUpdate(View container) {
			adapter.finishUpdate(container);
		}
		
		@Override
		public void finishUpdate(ViewGroup container) {
			adapter.finishUpdate(container);
		}
		
		@Override
		public int getItemPosition(Object object) {
			int position = adapter.getItemPosition(object);
			// Only a real position is stored; negative results such as POSITION_UNCHANGED or
			// POSITION_NONE leave the old mapping untouched.
			if (position >= 0) {
				mObjToPosition.put(object, position);
				mShouldReorder = true;
			}
			return position;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return adapter.getPageTitle(position);
		}
		
		@Override
		public float getPageWidth(int position) {
			return adapter.getPageWidth(position);
		}
		
		@Override
		public void notifyDataSetChanged() {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			adapter.restoreState(state, loader);
		}
		
		@Override
		public Parcelable saveState() {
			return adapter.saveState();
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
	
	private static class Item {
		int childIndex;
		int distance;
		/**
		 * A shared pool that is reused across rebuilds to avoid allocating new Items on every
		 * scroll frame, capped at 100 items; access is synchronized on the stack.
		 */
		static Stack<Item> cache = new Stack<Item>();
		public static Item get(){
			Item item;
			synchronized (cache) {
				if (cache.size() == 0) { item = new Item(); }
				else { item = cache.pop(); }
			}
			return item;
		}
		public void release() {
			synchronized (cache) {
				// Cache no larger then 100 items
				if (cache.size() < 100) { cache.push(this); }
			}
		}
		public void	set(int childIndex, int distance) {
			this.childIndex = childIndex;
			this.distance = distance;
		}
	}
	
}

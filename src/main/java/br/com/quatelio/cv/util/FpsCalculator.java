/*
 * Counts frames and, once more than a second has passed, computes frames per second, stores it and
 * sends it to the listener if one is set.
 */
package br.com.quatelio.cv.util;

public class FpsCalculator {

	/**
	 * Callback interface for sending back FPS data
	 */
	public interface Listener {
		public void onFps(float fps);
	}
	
	private int mFramesSinceTimestamp;
	private long mLastTimestamp;
	private float mCurrent;
	private Listener mListener;
	
	public Listener getListener() {
		return mListener;
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	/**
	 * The first call only starts the clock and is not counted. Example: 30 frames over 1200 ms
	 * give 25 fps; the frame that triggers the report starts the next count.
	 */
	public void newFrame() {
		if(mLastTimestamp == 0) {
			mLastTimestamp = System.currentTimeMillis();
		} else {
			long timeDiff = System.currentTimeMillis() - mLastTimestamp;
			
			if(timeDiff > 1000) {
				mCurrent = mFramesSinceTimestamp / (timeDiff / 1000f);
				mFramesSinceTimestamp = 0;
				mLastTimestamp = System.currentTimeMillis();
				
				if(mListener != null) {
					mListener.onFps(mCurrent);
				}
			}
			
			mFramesSinceTimestamp++;
		}
	}
	
	public float getCurrent() {
		return mCurrent;
	}
}

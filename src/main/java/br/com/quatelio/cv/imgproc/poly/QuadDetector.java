/*
 * Wraps a native quad detector reached through the handle mPointer. The constructors allocate it
 * and throw when the handle is zero, the getters and setters forward tuning values, and execute
 * runs detection on a byte buffer or Bitmap and refills the caller's list. release or finalize
 * frees the handle and zeroes it. The static quadOrder and quadDifference match the corners of two
 * quads by picking the cyclic order with the smallest summed distance.
 */
package br.com.quatelio.cv.imgproc.poly;

import android.graphics.Bitmap;
import android.graphics.PointF;

import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.cv.util.BitmapConverter;

import java.util.List;

public class QuadDetector {
	static {
		NativeLib.load();
	}

	private long mPointer;
	public enum OutputType{
		ALL(0),
		MERGED(1);

		public int intValue;
		OutputType(int value){
			this.intValue = value;
		}
		/**
		 * Maps the native integer back to a constant; any value other than 0 or 1 gives null,
		 * which getOutputType passes on unchanged.
		 */
		public static OutputType fromInt(int value) {
			return value==0 ? ALL : (value==1 ? MERGED:null);
		}
	}

	public QuadDetector(){
		mPointer = nAlloc();
		if(mPointer == 0){
			throw new RuntimeException("Failed to create native Quad Detector");
		}
	}
	public QuadDetector(boolean isRgba, int blurSize){
		mPointer = nAllocRgba(isRgba, blurSize);
		if(mPointer == 0){
			throw new RuntimeException("Failed to create native Quad Detector");
		}
	}
	/**
	 * The Canny thresholds are set only after this() has produced a valid native handle, because
	 * the setters use it.
	 */
	public QuadDetector(double pr_cannyTlow, double pr_cannyThigh){
		this();
		setCannyTlow(pr_cannyTlow);
		setCannyThigh(pr_cannyThigh);
	}
	public QuadDetector(boolean isRgba, int blurSize, double pr_cannyTlow, double pr_cannyThigh){
		this(isRgba, blurSize);
		setCannyTlow(pr_cannyTlow);
		setCannyThigh(pr_cannyThigh);
	}

	/**
	 * Frees the native object when this wrapper is collected, then zeroes the handle.
	 */
	@Override
	protected void finalize() throws Throwable {
		nRelease(mPointer);
		mPointer = 0;
		super.finalize();
	}

	public void release() { nRelease(mPointer); mPointer = 0; }
    public boolean isBusy() { return nIsBusy(mPointer)!=0; }
    public double getCosineTolerance() { return nGetCosineTolerance(mPointer); }
    public void setCosineTolerance(double pr_tolerance) { nSetCosineTolerance(mPointer, pr_tolerance); }
    public OutputType getOutputType() { return OutputType.fromInt(nGetOutputType(mPointer)); }
    public void setOutputType(OutputType pr_type) { nSetOutputType(mPointer, pr_type.intValue); }
    public double getCannyTlow() { return nGetCannyTlow(mPointer); }
    public void setCannyTlow(double pr_tlow) { nSetCannyTlow(mPointer,pr_tlow); }
    public double getCannyThigh() { return nGetCannyThigh(mPointer); }
    public void setCannyThigh(double pr_thigh) { nSetCannyThigh(mPointer,pr_thigh); }
    /**
     * The caller's list is cleared only after the native call returns, and each result's flat
     * point array is converted so that points is filled before anyone reads it.
     */
    public void execute(byte[] rgbabuffer, int w, int h, List<DetectedPoly> outputquads) {
    	DetectedPoly[] nativeResult = nExecute(mPointer, rgbabuffer, w, h);
    	outputquads.clear();
    	for(DetectedPoly q : nativeResult){
    		q.convertPoints();
    		outputquads.add(q);
    	}
    }
    public void execute(Bitmap bmp, List<DetectedPoly> outputquads) {
    	DetectedPoly[] nativeResult = nExecuteBitmap(mPointer, bmp);
    	outputquads.clear();
    	for(DetectedPoly q : nativeResult){
            q.convertPoints();
    		outputquads.add(q);
    	}
    }
    /**
     * The native call fills one gray byte per pixel, which is then expanded into a new ARGB_8888
     * bitmap of the same size.
     */
    public Bitmap debugContours(Bitmap bmp, int imagetype){
    	int w = bmp.getWidth();
    	int h = bmp.getHeight();
    	byte[] data = new byte[w*h];
    	nDebugContours(mPointer, bmp, data, imagetype);
    	Bitmap destination = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    	BitmapConverter.grayToBitmap(data,destination);
    	return destination;
    }

    private static float distance(PointF p1, PointF p2){
        return (float) Math.sqrt(Math.pow(p1.x-p2.x,2)+Math.pow(p1.y-p2.y,2));
    }
    private static float indexedSum(float[][] mat, int[] indices, int arraysize){
        // summation = mat[0][indices[0]] + mat[1][indices[1]] + mat[2][indices[2]] + ... (i times)
        float sum = 0;
        for(int i=0;i<arraysize;i++){
            sum += (mat[i][indices[i]]);
        }
        return sum;
    }
    /**
     * Matches the four corners of P to the four corners of Q: matrix[i][j] is the distance from
     * P_i to Q_j, and each of the eight cyclic pairings is scored by its summed distances. The
     * lowest sum wins, and on a tie the earlier trial is kept because the comparison is strict.
     */
    public static void quadOrder(List<PointF> listP, List<PointF> listQ, int[] outIndices, float[] outOrderValue){
        // PERFORM A BEST FIT TO FIND WHICH IS THE CORRECT ORDER BASED ON DISTANCE SUM
        int arraysize = 4;
        // create the distance matrix
        float[][] matrix = new float[arraysize][arraysize];
        for(int j=0;j<arraysize;j++){
            // cols Q
            for(int i=0;i<arraysize;i++){
                // rows P
                float d = distance(listP.get(i), listQ.get(j));
                matrix[i][j]=d;
            }
        }
        // try the four incremental windows, clockwise order and counter clockwise
        int[] indices = new int[4];
        float lastdiff = Float.POSITIVE_INFINITY;
        int lastj = -1;
        int laststep = 0;
        // The clockwise trial pairs P_k with Q_(j+k)%4 and the counter-clockwise trial pairs it
        // with Q_(j-k)%4, so both pair P_0 with Q_j.
        for(int j=0;j<arraysize;j++){
            // clock
            indices[0] = (j) % 4;
            indices[1] = (j+1) % 4;
            indices[2] = (j+2) % 4;
            indices[3] = (j+3) % 4;
            float diff = indexedSum(matrix,indices,4);
            if(diff<lastdiff){
                lastj = j;
                lastdiff = diff;
                laststep = 1;
            }
            // counter clock
            indices[0] = (j) % 4;
            indices[1] = (j+3) % 4;
            indices[2] = (j+2) % 4;
            indices[3] = (j+1) % 4;
            diff = indexedSum(matrix,indices,4);
            if(diff<lastdiff){
                lastj = j;
                lastdiff = diff;
                laststep = -1;
            }
        }
        // outIndices[k] is the Q index matched to P_k; for example, if Q_(k+1)%4 equals P_k, the
        // clockwise trial j=1 sums to zero and gives outIndices 1,2,3,0.
        if(outIndices!=null){
            // set the curve Q to the order that minimizes the distance to curve P
            outIndices[0] = lastj+0;
            outIndices[1] = (lastj+4+laststep*1)%arraysize;
            outIndices[2] = (lastj+4+laststep*2)%arraysize;
            outIndices[3] = (lastj+4+laststep*3)%arraysize;
        }
        if(outOrderValue!=null){
            outOrderValue[0] = lastdiff;
        }
    }
    /**
     * Returns the smallest summed corner distance from quadOrder divided by normalize; outIndices
     * may be null when only the score is needed.
     */
    public static float quadDifference(List<PointF> listP, List<PointF> listQ, float normalize, int[] outIndices){
        // P & Q need at least four points each
        float[] outOrderValue = new float[1];
        quadOrder(listP, listQ, outIndices, outOrderValue);
        return outOrderValue[0] / normalize;
    }

    // Native
	private static native long nAlloc();
	private static native long nAllocRgba(boolean isRgba, int blurSize);
	private static native void nRelease(long pointer);
	private static native int nIsBusy(long pointer);
	private static native int nDebugContours(long pointer, Bitmap bmp, byte[] data, int imagetype);
	private static native double nGetCosineTolerance(long pointer);
	private static native void nSetCosineTolerance(long pointer, double tolerance);
	private static native int nGetOutputType(long pointer);
	private static native void nSetOutputType(long pointer, int value);
	private static native double nGetCannyTlow(long pointer);
	private static native void nSetCannyTlow(long pointer, double tlow);
	private static native double nGetCannyThigh(long pointer);
	private static native void nSetCannyThigh(long pointer, double thigh);
	private static native DetectedPoly[] nExecute(long pointer, byte[] rgbabuffer, int w, int h);
	private static native DetectedPoly[] nExecuteBitmap(long pointer, Bitmap bmp);
}

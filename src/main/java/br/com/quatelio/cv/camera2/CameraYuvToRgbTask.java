/*
 * Extends the capture task to convert each YUV frame to RGBA. createAllocations adds an RGBA_8888
 * output allocation and a byte array. processYuv runs the decoder script on the decoding thread,
 * copies the result into that array and notifies the weakly held listener. getRgba copies the
 * latest frame out.
 */
package br.com.quatelio.cv.camera2;

import android.annotation.TargetApi;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Size;

import br.com.quatelio.cv.color.yuv.ScriptC_Yuv420888Decoder;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraYuvToRgbTask extends CameraCaptureTask {
	// Interface
	private WeakReference<Listener> mListener;
	public static interface Listener {
		void onImageDecoded(CameraYuvToRgbTask task, int width, int height);
	}

	// RS Primitives
	private ScriptC_Yuv420888Decoder mScript;
	private Allocation mOutputAllocation;

	// Output data
	private byte[] mOutputBytes;

	public CameraYuvToRgbTask(RenderScript rs, Listener listener) {
		super(rs);

		mListener = new WeakReference<Listener>(listener);
		mScript = new ScriptC_Yuv420888Decoder(rs);
	}

	@Override
	public void createAllocations(Size dimensions) {
		super.createAllocations(dimensions);

		int w = dimensions.getWidth();
		int h = dimensions.getHeight();

		RenderScript rs = getRenderScript();
		if (rs != null) {
			Type.Builder rgbTypeBuilder = new Type.Builder(rs, Element.RGBA_8888(rs));
			rgbTypeBuilder.setX(w);
			rgbTypeBuilder.setY(h);
			mOutputAllocation = Allocation.createTyped(rs, rgbTypeBuilder.create(), Allocation.USAGE_SCRIPT);
		}

		// Four bytes per RGBA pixel; a 640x480 frame needs 1,228,800 bytes.
		mOutputBytes = new byte[w * h * 4];
	}

	public void getRgba(byte[] data) {
		int w = getImageWidth();
		int h = getImageHeight();

		// data must hold at least width*height*4 bytes, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(mOutputBytes, 0, data, 0, w * h * 4);
	}

	@Override
	protected void processYuv(Allocation yuvInput, int width, int height) {
		mScript.set_yuvInput(yuvInput);
		mScript.forEach_yuv2rgbFrames(mOutputAllocation);

		// Process output data
		mOutputAllocation.copyTo(mOutputBytes);

		// Notify decoding completion
		Listener listener = mListener.get();
		if (listener != null) {
			// Runs on the decoding thread, not the caller's thread; no callback happens if the
			// listener has been collected.
			listener.onImageDecoded(this, width, height);
		}
	}
}

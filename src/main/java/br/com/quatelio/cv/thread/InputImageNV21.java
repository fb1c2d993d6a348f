package br.com.quatelio.cv.thread;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import br.com.quatelio.cv.color.yuv.NV21Decoder;
import br.com.quatelio.cv.gl.GLImage;

/**
 * Definição da classe {@link InputImage} para objeto {@link android.graphics.ImageFormat#NV21}.
 *
 */
public class InputImageNV21 extends InputImage {
	
	private int mWidth;
	private int mHeight;
	private byte[] mBytes;
	private byte[] mBytesRgba;
	private boolean mRgbaValid;
		
	public InputImageNV21(byte[] nv21, int w, int h) {
		copyData(nv21, w, h);
	}
	/**
	 * The buffer only grows. It is reused when it is large enough, so mBytes may be longer than
	 * nv21, and only the first nv21.length bytes hold this frame.
	 */
	public void copyData(byte[] nv21, int w, int h) {
		if (mBytes == null || mBytes.length < nv21.length) {
			mBytes = new byte[nv21.length];
		} 
		System.arraycopy(nv21, 0, mBytes, 0, nv21.length);
		mWidth = w;
		mHeight = h;
		mRgbaValid = false;
	}
	public void release() {
		mBytes = null;
		mBytesRgba = null;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	public byte[] getBytes() {
		return mBytes;
	}
	/**
	 * NV21 stores the full-resolution luma plane first, so its first w*h bytes are the grayscale
	 * image. Chroma bytes follow in the same array.
	 */
	@Override
	public byte[] getGrayscaleBytes() {
		return mBytes;
	}
	@Override
	public GLImage copyToGLImage(GLImage output) {
		// Output must have the same size as the frame. GL formats other than LUMINANCE and RGBA
		// are left unwritten.
		if (output.getWidth() != mWidth || output.getHeight() != mHeight) 
			throw new IllegalArgumentException("Invalid imagem size");
		int glformat = output.getGlFormat();
		if (glformat == GLES20.GL_LUMINANCE) {
			output.write(mBytes);
		} else if (glformat == GLES20.GL_RGBA) {
			convertToRgba();
			output.write(mBytesRgba);
		}
		return output;
	}
	
	/**
	 * RGBA takes 4 bytes per pixel. For example, 640x480 needs 1,228,800 bytes. The result is
	 * converted once per frame and then cached.
	 */
	private void convertToRgba() {
		if (!mRgbaValid || mBytesRgba == null) {
			if (mBytesRgba == null || mBytesRgba.length != mWidth*mHeight*4)
				mBytesRgba = new byte[mWidth*mHeight*4];
			NV21Decoder.toRgba(mBytes, mWidth, mHeight, mBytesRgba);
			mRgbaValid = true;
		}
	}
	@Override
	public Bitmap copyToBitmap(Bitmap output) {
		NV21Decoder.toBitmap(mBytes, mWidth, mHeight, output);
		return output;
	}
	@Override
	public void unlinkData() {
		setCustomData(null);
	}
}

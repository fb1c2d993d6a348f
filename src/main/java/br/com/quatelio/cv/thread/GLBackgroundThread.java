/*
 * Specializes the camera worker for off-screen OpenGL work. When the frame size changes, it
 * prepares a pixel buffer of that size and then the subclass's GL state. Teardown runs in the
 * reverse order. The pixel buffer is reached through the static GLPixelBuffer.get, not kept in a
 * field.
 */
package br.com.quatelio.cv.thread;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLPixelBuffer;

/**
 * Thread para processamentos de image/opengl off-screen
 * 
 */
public abstract class GLBackgroundThread extends CameraWorkThread {

	public GLBackgroundThread() {
		super();
	}

	public GLBackgroundThread(String name) {
		super(name);
	}

	@Override
	protected void initData(int w, int h) {
		initPixelBuffer(w, h);
		initGL(w, h);
	}

	@Override
	protected void releaseData() {
		releaseGL();
		releasePixelBuffer();
	}
	
	protected abstract void initGL(int w, int h);
	
	protected abstract void releaseGL();
	
	private static GLPixelBuffer initPixelBuffer(int w, int h) {
		GLPixelBuffer pbuffer = GLPixelBuffer.get();
		// A buffer that already matches w and h is kept; otherwise any old one is released and a
		// new one is created.
		if (pbuffer == null || pbuffer.getWidth() != w || pbuffer.getHeight() != h) {

			if (pbuffer != null)
				pbuffer.release();
			pbuffer = GLPixelBuffer.create(w, h);
			
		}
		return pbuffer;
	}
	private static void releasePixelBuffer() {
		GLPixelBuffer pbuffer = GLPixelBuffer.get();
		if (pbuffer != null) { 
			pbuffer.release();
		}
	}
	
	protected void releaseImage(GLImage image) {
		if (image != null) 
			image.release();
	}
}

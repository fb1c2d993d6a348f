package br.com.quatelio.cv.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Allocates direct NIO buffers in native byte order, as GL calls need them.
 */
public class BufferAllocator {

	private BufferAllocator() {
	}

	public static FloatBuffer floatDirect(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}

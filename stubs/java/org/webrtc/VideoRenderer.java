// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {

    /** A frame: three I420 planes, or a texture. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public final boolean yuvFrame;
        public Object textureObject;
        public int textureId;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            if (yuvPlanes == null && yuvStrides != null) {
                yuvPlanes = new ByteBuffer[]{ByteBuffer.allocateDirect(yuvStrides[0] * height),
                        ByteBuffer.allocateDirect(yuvStrides[1] * ((height + 1) / 2)),
                        ByteBuffer.allocateDirect(yuvStrides[2] * ((height + 1) / 2))};
            }
            this.yuvPlanes = yuvPlanes;
            this.yuvFrame = true;
        }

        public I420Frame(int width, int height, int rotationDegree, Object textureObject, int textureId) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = null;
            this.yuvPlanes = null;
            this.textureObject = textureObject;
            this.textureId = textureId;
            this.yuvFrame = false;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);

        boolean canApplyRotation();
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}

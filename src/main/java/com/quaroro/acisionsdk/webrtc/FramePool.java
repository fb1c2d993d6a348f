package com.quaroro.acisionsdk.webrtc;

import java.util.HashMap;
import java.util.LinkedList;

import org.webrtc.VideoRenderer;

/**
 * Class to pool the I420Frames in order to reduce the pressure to allocate new frames continuously
 * and the GC issue introduced by it.
 */
class FramePool {
    /**
     * Largest width or height the pool accepts; also the multiplier that packs height next to
     * width in the pool key.
     */
    private static final long MAX_DIMENSION = 4096L;
    private final HashMap<Long, LinkedList<VideoRenderer.I420Frame>> availableFrames;

    public FramePool() {
        availableFrames = new HashMap<>();
    }

    /**
     * Get an available frame from the pool.
     * If no matching frame is available, a new frame with the source dimensions is created.
     */
    public VideoRenderer.I420Frame takeFrame(VideoRenderer.I420Frame source) {
        VideoRenderer.I420Frame dst;
        long desc = summarizeFrameDimensions(source);
        // New frames take the source strides, so row padding and odd widths copy across intact.
        int[] packedStrides = source.yuvStrides;

        // The pool may be used from more than one thread, so every map and list access holds this
        // lock.
        synchronized (availableFrames) {
            LinkedList<VideoRenderer.I420Frame> frames = availableFrames.get(desc);
            if (frames == null) {
                // An empty list is registered on the first take for a shape, so that returnFrame
                // later accepts frames of that shape.
                frames = new LinkedList<>();
                availableFrames.put(desc, frames);
            }

            if (!frames.isEmpty()) {
                dst = frames.pop();
            } else {
                dst = source.yuvFrame ?
                        new VideoRenderer.I420Frame(source.width, source.height, source.rotationDegree,
                                packedStrides, null) :
                        new VideoRenderer.I420Frame(source.width, source.height, source.rotationDegree,
                                null, 0);
            }

        }
        return dst;
    }

    /**
     * Return the frame to the pool.
     */
    public void returnFrame(VideoRenderer.I420Frame frame) {
        // Frames are keyed by their own shape, so a frame can only come back under a shape that
        // takeFrame has already seen.
        long desc = summarizeFrameDimensions(frame);

        synchronized (availableFrames) {
            LinkedList<VideoRenderer.I420Frame> frames = availableFrames.get(desc);
            if (frames == null) {
                // Returning a frame whose shape was never taken is rejected rather than starting a
                // new list.
                throw new IllegalArgumentException("Unexpected frame dimensions");
            }
            frames.add(frame);
        }
    }

    public static boolean validateDimensions(VideoRenderer.I420Frame frame) {
        return (frame.width < MAX_DIMENSION && frame.height < MAX_DIMENSION &&
                frame.rotationDegree % 90 == 0);
    }

    // Return a concise hash of frame dimensions.
    private static long summarizeFrameDimensions(VideoRenderer.I420Frame frame) {
        // Packs width, height, the yuvFrame flag and the quarter turn into one long. Keys stay
        // distinct only while height < 4096 and rotation / 90 is 0..3. Example: 640x480, yuv, 90
        // degrees gives ((640*4096+480)*2+1)*4+1 = 20975365.
        long ret = frame.width;
        ret = ret * MAX_DIMENSION + frame.height;
        ret = 2 * ret + (frame.yuvFrame ? 1 : 0);
        ret = 4 * ret + frame.rotationDegree / 90;
        return ret;
    }
}

/*
 * Renders stream video in software: the stream delivers frames to renderFrame, which converts each
 * YUV frame to ARGB in a reused Bitmap. That bitmap is then drawn on the SurfaceView's canvas,
 * rotated by the frame's rotation and scaled to the view. setStream and renderFrame run under the
 * view's lock, so a frame is never drawn while the stream is being swapped. On a change of size or
 * rotation the buffers are reallocated and the session is told the displayed size.
 */
package com.quaroro.acisionsdk.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcStreamImpl;

import org.webrtc.VideoRenderer;

import java.nio.ByteBuffer;

/**
 * View that shows the video of a {@link WebrtcStream}; it can be placed in a layout. The session
 * attaches a stream with {@link WebrtcStream#attachVideoToView}; each YUV frame of the stream is
 * converted and drawn on the surface, rotated and scaled by the {@link WebrtcSession.VideoScaling}
 * mode. A change of frame size is reported to the session.
 */
public class WebrtcVideoView extends SurfaceView implements VideoRenderer.Callbacks {
    private static final String TAG = "ASDK-WebrtcVideoView";

    private WebrtcStreamImpl stream;
    private WebrtcSession.VideoScaling scaling = WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO;
    /**
     * The bitmap and pixel buffer are sized for the last frame and reused until its size or
     * rotation changes.
     */
    private Bitmap bitmap;
    private int[] pixels;
    private int lastWidth, lastHeight, lastRotation;

    public WebrtcVideoView(Context context) {
        super(context);
    }

    public WebrtcVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the given stream, or nothing when it is null; the previous stream stops feeding this view.
     */
    public synchronized void setStream(WebrtcStreamImpl newStream) {
        if (stream != null) {
            stream.unregisterView(this);
        }
        stream = newStream;
        // Zeroing the last size makes the first frame of the new stream reallocate and report its
        // size, even if it matches the old stream's.
        lastWidth = 0;
        lastHeight = 0;
        if (stream != null) {
            stream.registerView(this, this);
        }
    }

    public synchronized WebrtcStreamImpl getStream() {
        return stream;
    }

    public void setVideoScaling(WebrtcSession.VideoScaling scaling) {
        this.scaling = scaling;
    }

    @Override
    public boolean canApplyRotation() {
        // Returning true lets frames arrive unrotated with their rotationDegree set; draw applies
        // the rotation.
        return true;
    }

    @Override
    public synchronized void renderFrame(VideoRenderer.I420Frame frame) {
        // Texture frames live in the GL master context and cannot be drawn on a canvas.
        if (stream == null || !frame.yuvFrame || !FramePool.validateDimensions(frame)) {
            return;
        }
        if (frame.width != lastWidth || frame.height != lastHeight || frame.rotationDegree != lastRotation) {
            lastWidth = frame.width;
            lastHeight = frame.height;
            lastRotation = frame.rotationDegree;
            bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
            pixels = new int[frame.width * frame.height];
            // The reported size is the displayed one: a 640x480 frame at 90 degrees is reported as
            // 480x640.
            boolean turned = frame.rotationDegree % 180 != 0;
            ((WebrtcSessionImpl) stream.getSession()).videoSizeChanged(stream,
                    turned ? frame.height : frame.width, turned ? frame.width : frame.height);
        }
        toArgb(frame, pixels);
        // The stride equals the width because pixels is packed row after row.
        bitmap.setPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height);
        draw(frame.rotationDegree);
    }

    /** I420 (BT.601) to ARGB. */
    private static void toArgb(VideoRenderer.I420Frame frame, int[] out) {
        // Each U and V sample covers a 2x2 block of pixels, hence row / 2 and col / 2; strides can
        // exceed the width.
        ByteBuffer y = frame.yuvPlanes[0], u = frame.yuvPlanes[1], v = frame.yuvPlanes[2];
        for (int row = 0; row < frame.height; row++) {
            for (int col = 0; col < frame.width; col++) {
                int lum = (y.get(row * frame.yuvStrides[0] + col) & 0xff) - 16;
                int cb = (u.get((row / 2) * frame.yuvStrides[1] + col / 2) & 0xff) - 128;
                int cr = (v.get((row / 2) * frame.yuvStrides[2] + col / 2) & 0xff) - 128;
                // The coefficients are fixed-point values times 256, and adding 128 rounds before
                // the shift. For example, Y=235 with neutral chroma gives (298*219+128)>>8 = 255,
                // full white.
                int r = clamp((298 * lum + 409 * cr + 128) >> 8);
                int g = clamp((298 * lum - 100 * cb - 208 * cr + 128) >> 8);
                int b = clamp((298 * lum + 516 * cb + 128) >> 8);
                out[row * frame.width + col] = Color.argb(255, r, g, b);
            }
        }
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    private void draw(int rotation) {
        SurfaceHolder holder = getHolder();
        // lockCanvas gives null while the surface does not exist, and the frame is then dropped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            Log.d(TAG, "Surface not ready");
            return;
        }
        try {
            int viewW = canvas.getWidth(), viewH = canvas.getHeight();
            boolean turned = rotation % 180 != 0;
            // Size of the picture once rotated.
            int picW = turned ? bitmap.getHeight() : bitmap.getWidth();
            int picH = turned ? bitmap.getWidth() : bitmap.getHeight();
            float sx = (float) viewW / picW, sy = (float) viewH / picH;
            if (scaling == WebrtcSession.VideoScaling.PRESERVE_ASPECT_RATIO) {
                // Preserving the aspect ratio uses the smaller factor so the whole picture fits
                // with black bars: 1280x720 in a 1080x1920 view scales by 0.84375 to 1080x607.5.
                // In any other mode each axis stretches to fill.
                sx = sy = Math.min(sx, sy);
            }
            canvas.drawColor(Color.BLACK);
            canvas.translate(viewW / 2f, viewH / 2f);
            canvas.rotate(rotation);
            // After a 90 or 270 degree rotation the bitmap's width lies along the view's height,
            // so the two factors swap.
            if (turned) {
                canvas.scale(sy, sx);
            } else {
                canvas.scale(sx, sy);
            }
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // The rectangle is centred on the origin; w - w/2 keeps odd sizes whole, e.g. w=5
            // spans -2 to 3.
            canvas.drawBitmap(bitmap, null, new Rect(-w / 2, -h / 2, w - w / 2, h - h / 2), null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}

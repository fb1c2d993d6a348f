package br.com.quatelio.cv.color.yuv;

import android.graphics.Bitmap;

/**
 * NV21 (full Y plane, then interleaved V and U at half resolution) to RGB, with the BT.601
 * video-range equations in 10-bit fixed point.
 */
public class NV21Decoder {

    private NV21Decoder() {
    }

    /**
     * Fills the ARGB_8888 bitmap (w x h) with the decoded image.
     */
    public static void toBitmap(byte[] nv21, int width, int height, Bitmap output) {
        int[] argb = new int[width * height];
        decode(nv21, width, height, argb, null, false);
        output.setPixels(argb, 0, width, 0, 0, width, height);
    }

    /**
     * RGBA bytes, top row first.
     */
    public static void toRgba(byte[] nv21, int width, int height, byte[] rgba) {
        decode(nv21, width, height, null, rgba, false);
    }

    /**
     * RGBA bytes with the rows in GL order (bottom row first).
     */
    public static void toRgbaOpenGL(byte[] nv21, int width, int height, byte[] rgba) {
        decode(nv21, width, height, null, rgba, true);
    }

    /**
     * As {@link #toRgbaOpenGL(byte[], int, int, byte[])}, one int per pixel whose bytes, in
     * little-endian memory, are R, G, B, A (0xAABBGGRR).
     */
    public static void toRgbaOpenGL(byte[] nv21, int width, int height, int[] rgba) {
        decode(nv21, width, height, rgba, null, true);
    }

    /**
     * Writes either ints (ARGB, or ABGR when glOrder) or RGBA bytes.
     */
    private static void decode(byte[] nv21, int width, int height, int[] ints, byte[] bytes, boolean glOrder) {
        final int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            final int uvRow = frameSize + (j >> 1) * width;
            final int outRow = (glOrder ? height - 1 - j : j) * width;
            for (int i = 0; i < width; i++) {
                final int y = Math.max((nv21[j * width + i] & 0xFF) - 16, 0) * 1192;
                final int uv = uvRow + (i & ~1);
                final int v = (nv21[uv] & 0xFF) - 128;
                final int u = (nv21[uv + 1] & 0xFF) - 128;
                final int r = clamp(y + 1634 * v);
                final int g = clamp(y - 833 * v - 400 * u);
                final int b = clamp(y + 2066 * u);
                final int p = outRow + i;
                if (bytes != null) {
                    bytes[4 * p] = (byte) r;
                    bytes[4 * p + 1] = (byte) g;
                    bytes[4 * p + 2] = (byte) b;
                    bytes[4 * p + 3] = (byte) 0xFF;
                } else if (glOrder) {
                    ints[p] = 0xFF000000 | (b << 16) | (g << 8) | r;
                } else {
                    ints[p] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
    }

    private static int clamp(int value) {
        value = (value + 512) >> 10;
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}

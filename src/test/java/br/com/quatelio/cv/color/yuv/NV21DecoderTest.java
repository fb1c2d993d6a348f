package br.com.quatelio.cv.color.yuv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NV21DecoderTest {

    /** Quadro 2x2 de uma cor: Y igual nos quatro pixels e um par V, U. */
    private static byte[] quadro(int y, int u, int v) {
        return new byte[]{(byte) y, (byte) y, (byte) y, (byte) y, (byte) v, (byte) u};
    }

    private static void assertRgb(int r, int g, int b, byte[] rgba, int pixel) {
        assertEquals(r, rgba[4 * pixel] & 0xFF, 2);
        assertEquals(g, rgba[4 * pixel + 1] & 0xFF, 2);
        assertEquals(b, rgba[4 * pixel + 2] & 0xFF, 2);
        assertEquals(255, rgba[4 * pixel + 3] & 0xFF);
    }

    @Test
    public void converteCoresConhecidas() {
        byte[] rgba = new byte[16];
        // BT.601 faixa de vídeo: branco, preto e vermelho puro.
        NV21Decoder.toRgba(quadro(235, 128, 128), 2, 2, rgba);
        assertRgb(255, 255, 255, rgba, 3);
        NV21Decoder.toRgba(quadro(16, 128, 128), 2, 2, rgba);
        assertRgb(0, 0, 0, rgba, 0);
        NV21Decoder.toRgba(quadro(81, 90, 240), 2, 2, rgba);
        assertRgb(255, 0, 0, rgba, 2);
    }

    @Test
    public void ordemOpenGLInverteAsLinhas() {
        // Linha de cima branca, de baixo preta; croma neutro.
        byte[] nv21 = {(byte) 235, (byte) 235, 16, 16, (byte) 128, (byte) 128};
        int[] gl = new int[4];
        NV21Decoder.toRgbaOpenGL(nv21, 2, 2, gl);
        assertEquals(0xFF000000, gl[0]);
        assertEquals(0xFFFFFFFF, gl[3]);
    }
}

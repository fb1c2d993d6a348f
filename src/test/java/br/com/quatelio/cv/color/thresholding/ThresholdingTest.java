package br.com.quatelio.cv.color.thresholding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThresholdingTest {

    /** Imagem RGBA cinza com a fração dada de pixels escuros (nível 40) e o resto claro (nível 200). */
    private static byte[] duasCores(int pixels, float fracaoEscura) {
        byte[] rgba = new byte[pixels * 4];
        for (int i = 0; i < pixels; i++) {
            byte v = (byte) (i < Math.round(pixels * fracaoEscura) ? 40 : 200);
            rgba[4 * i] = rgba[4 * i + 1] = rgba[4 * i + 2] = v;
            rgba[4 * i + 3] = (byte) 255;
        }
        return rgba;
    }

    @Test
    public void balancedSeparaDoisNiveis() {
        byte[] gray = new byte[1000];
        for (int i = 0; i < gray.length; i++) gray[i] = (byte) (i < 300 ? 40 : 200);

        int t = BalancedThresholding.find1D(gray);

        assertTrue("limiar " + t, t > 40 && t <= 200);
        byte[] rgba = duasCores(100, 0.3f);
        byte[] bin = new byte[100];
        assertEquals(0.3f, Thresholding.execute(rgba, bin, 10, 10, 4, 1, BalancedThresholding.find2D(rgba, 10, 10, 4, 1)), 1e-6);
        assertEquals(0, bin[0]);
        assertEquals((byte) 0xFF, bin[99]);
    }

    @Test
    public void minMaxMantemAEscuridaoNaFaixa() {
        // 20% escuros: dentro de [10%, 30%], o limiar separa os dois níveis.
        int t = new MinMaxThresholding(0.1f, 0.2f, 0.3f).find(duasCores(100, 0.2f), 10, 10, 4, 1, 0, 0, 10, 10);
        assertTrue("limiar " + t, t > 40 && t <= 200);

        // 60% escuros: fora da faixa, o limiar é o primeiro nível que alcança 20%, o próprio 40.
        byte[] rgba = duasCores(100, 0.6f);
        int t2 = new MinMaxThresholding(0.1f, 0.2f, 0.3f).find(rgba, 10, 10, 4, 1, 0, 0, 10, 10);
        assertEquals(41, t2);
        assertEquals(0.6f, Thresholding.execute(rgba, new byte[100], 10, 10, 4, 1, t2), 1e-6);
    }
}

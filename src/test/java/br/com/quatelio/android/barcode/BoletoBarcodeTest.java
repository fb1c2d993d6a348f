/*
 * Robolectric tests that build a 44-digit boleto barcode, draw it as a Bitmap with ZXing's
 * ITFWriter, and read it back through BarcodeMessage and ITF44Reader. The read text is then
 * checked with ValidadorITF44. A wrong check digit must fail validation, and a 14-digit ITF must
 * not be read at all.
 */
package br.com.quatelio.android.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import br.com.quatelio.barcode.boleto.ITF44Reader;
import br.com.quatelio.barcode.boleto.Modulo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.ITFWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class BoletoBarcodeTest {

    /** Código de barras de boleto: banco, moeda, DV geral (módulo 11), fator, valor e campo livre. */
    private static String boleto() {
        // The four parts have 4, 4, 10 and 25 digits, 43 in all; the check digit makes 44.
        String semDv = "2379" + "1234" + "0000015075" + "1234567890123456789012345";
        int dv = Modulo.mod11(semDv, 1);
        // The check digit goes at index 4, after the four-character prefix, so "2379" + dv +
        // "1234…" is 44 characters.
        return semDv.substring(0, 4) + dv + semDv.substring(4);
    }

    /** Desenha as barras (2 px por módulo, 40 px de altura, margem branca) num Bitmap. */
    private static Bitmap desenha(String digitos) throws Exception {
        // Width 0 and height 1 ask for the smallest matrix, so only row 0 is read below.
        BitMatrix barras = new ITFWriter().encode(digitos, BarcodeFormat.ITF, 0, 1);
        int w = barras.getWidth() * 2 + 40, h = 40;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each module is 2 px wide after a 20 px left margin, so x=20 and x=21 both map to
                // module 0.
                int m = (x - 20) / 2;
                // The check x >= 20 keeps the margin white; x - 20 would otherwise give negative
                // modules.
                boolean preto = x >= 20 && m < barras.getWidth() && barras.get(m, 0);
                pixels[y * w + x] = preto ? 0xFF202020 : 0xFFE0E0E0;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static String le(String digitos) throws Exception {
        BarcodeMessage msg = new BarcodeMessage(desenha(digitos), new Reparador1D(), CaptureMode.Picture);
        return new ITF44Reader().decode(msg.getBinaryBitmap(), new Hashtable<>()).getText();
    }

    @Test
    public void leBoletoDesenhadoEValidaODigito() throws Exception {
        String codigo = boleto();

        String lido = le(codigo);

        assertEquals(codigo, lido);
        assertTrue(new ValidadorITF44().validar(lido));
    }

    @Test
    public void digitoErradoOuTamanhoDiferenteDe44NaoPassam() throws Exception {
        String codigo = boleto();
        int dv = codigo.charAt(4) - '0';
        // dv % 9 + 1 is always a different digit: 0..8 becomes dv+1, and 9 becomes 1.
        String errado = codigo.substring(0, 4) + (dv % 9 + 1) + codigo.substring(5);

        assertFalse(new ValidadorITF44().validar(le(errado)));
        try {
            le("12345678901234");
            fail("ITF de 14 dígitos aceito");
        } catch (NotFoundException | com.google.zxing.FormatException e) {
            // só 44 dígitos são aceitos
        }
    }
}

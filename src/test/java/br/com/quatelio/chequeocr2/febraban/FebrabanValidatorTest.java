package br.com.quatelio.chequeocr2.febraban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import br.com.quatelio.cmc7.CMC7;

/**
 * As regras FEBRABAN que a leitura do cheque aplica em Java quando a biblioteca nativa não
 * carrega: tamanho, escuridão, margens, dobras nos cantos e inclinação da imagem binarizada, e
 * compensação e dígito da conta do CMC7.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FebrabanValidatorTest {

    private final FebrabanImageValidator frente = FebrabanImageValidator.newFrontValidator(200);

    /** Cheque binarizado a 200 dpi (1400x630 = 178x80 mm): fundo branco e texto no meio. */
    private static Bitmap cheque(int largura, int altura) {
        Bitmap b = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        pinta(c, 200, 200, largura - 200, 300);
        return b;
    }

    private static void pinta(Canvas c, int l, int t, int r, int b) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        c.drawRect(l, t, r, b, p);
    }

    private FebrabanImageValidation valida(Bitmap b, double angulo) {
        return frente.validateImage(b, b, angulo, frente.borders(b));
    }

    @Test
    public void imagemDentroDasRegrasPassa() {
        FebrabanImageValidation v = valida(cheque(1400, 630), 0.5);
        assertTrue(v.isValid());
        assertEquals(100000f / (1400 * 630), v.getDarkness(), 1e-4f);
    }

    @Test
    public void cadaRegraReprovaAImagemForaDoLimite() {
        assertFalse(valida(cheque(1200, 630), 0).isSizeValid());
        assertFalse(valida(cheque(1400, 630), 2.0).isSkewValid());

        Bitmap branco = Bitmap.createBitmap(1400, 630, Bitmap.Config.ARGB_8888);
        branco.eraseColor(Color.WHITE);
        assertFalse(valida(branco, 0).isDarknessValid());

        // fundo escuro de 30 px à esquerda: a margem passa de 3 mm (23 px)
        Bitmap margem = cheque(1400, 630);
        pinta(new Canvas(margem), 0, 0, 30, 630);
        FebrabanImageValidation v = valida(margem, 0);
        assertEquals(30, v.getBorders()[0]);
        assertFalse(v.isBorderValid());
        assertTrue(v.isCornerValid());

        // canto inferior direito dobrado
        Bitmap dobra = cheque(1400, 630);
        pinta(new Canvas(dobra), 1400 - 80, 630 - 80, 1400, 630);
        v = valida(dobra, 0);
        assertFalse(v.isCornerValid());
        assertTrue(v.isBorderValid());
    }

    @Test
    public void cmc7ConfereCompensacaoEDigitoDaConta() {
        FebrabanCMC7Validator validador = new FebrabanCMC7Validator();
        // compensação 237: conta 012345, dígito pelo módulo 11 com pesos 2 a 7
        FebrabanCMC7Validation v = validador.validate(new CMC7("237", "1234", "0000123455", "018", "5", "000012"));
        assertTrue(v.isValid());
        assertEquals("São Paulo", v.compCity);

        assertFalse(validador.validate(new CMC7("237", "1234", "0000123456", "018", "5", "000012")).isAccountValid);
        v = validador.validate(new CMC7("237", "1234", "0000123455", "999", "5", "000012"));
        assertFalse(v.isCompValid);
        assertNull(v.compCity);
    }
}

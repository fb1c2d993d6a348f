/*
 * Drives the digital validation flow end to end. The test activates and logs in a profile, opens
 * TokenActivity, taps the validation item, and builds the camera screen from the intent that was
 * recorded. It reaches the opened camera by reflection and feeds it synthetic NV21 frames holding
 * a QR code of Base64 text until the result screen is started. It then checks the result screen's
 * title, details and code. The code must equal AtivacaoToken.autorizacao for the current or the
 * previous 30-second window. The state it relies on lives in the Robolectric application,
 * GerenciadorConfig.current() and the camera info registered on ShadowCamera.
 */
package br.com.elnoza.integrador.account.token;

import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.ativa;
import static br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.barcode.BarcodeActivity;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import token.AtivacaoToken;

/** The key answers the transaction of a QR code that the camera reads. */
@RunWith(RobolectricTestRunner.class)
public class ValidacaoDigitalTest {

    /** Seed of the stand-in's token 1732050807 (data/tokens.json). */
    private static final byte[] SEMENTE = new BigInteger(
            "f8283948660614dca3a925f07e7eb10461eb480324223a038d96e7fff60c003c", 16).toByteArray();

    /** The camera the reader opened (the host's; nothing else hands it out). */
    private static Object campo(Object o, Class<?> c, String nome) throws Exception {
        // getDeclaredField only sees fields declared on c itself, not inherited ones, so callers
        // pass the class that declares the field; setAccessible lets private fields be read.
        Field f = c.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A preview frame (NV21) of the QR code with the text, dark on light, in the middle. */
    private static byte[] quadro(String texto, int w, int h) throws Exception {
        // The code square is three quarters of the smaller side, which leaves a light margin
        // around it; for 640x480, lado is 360, x0 is 140 and y0 is 60.
        int lado = Math.min(w, h) * 3 / 4;
        BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        // NV21 is a w*h luma plane followed by interleaved chroma at quarter resolution, so
        // 640x480 needs 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 is neutral chroma; only the luma bytes are overwritten below, so the frame is pure
        // grayscale.
        Arrays.fill(nv21, (byte) 128);
        int x0 = (w - lado) / 2, y0 = (h - lado) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean preto = x >= x0 && x < x0 + lado && y >= y0 && y < y0 + lado && qr.get(x - x0, y - y0);
                // Only indexes below w*h are written; pixels outside the square are light too,
                // which forms the quiet zone the decoder needs.
                nv21[y * w + x] = (byte) (preto ? 0x20 : 0xE0);
            }
        }
        return nv21;
    }

    @Test
    public void leOQrDaTransacaoEMostraOTextoEOCodigoDeResposta() throws Exception {
        // Granting these up front keeps the activities from stopping to ask for permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering a back-facing camera at id 0 gives the reader a camera it can open.
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, traseira);
        Perfil p = ativa("1732050807", "693147");
        GerenciadorConfig.current().atualizaCodigo2D(p, true);
        // Logging in with PIN 1234 must succeed before the key screen can be opened for this
        // profile.
        assertTrue(GerenciadorConfig.current().login(1234, p).isSucesso());
        // The extra's key is the Perfil class's toString, and its value is the persistence id as a
        // string.
        Intent chave = new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class)
                .putExtra(Perfil.class.toString(), String.valueOf(p.getIdPersistencia()));
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, chave).setup().get();
        idle();

        // Robolectric only records started activities, so the test takes the intent and builds
        // DigitalValidationActivity itself.
        token.findViewById(R.id.llValidacaoDigital).performClick();
        Intent leitura = shadowOf(token).getNextStartedActivity();
        assertEquals(DigitalValidationActivity.class.getName(), leitura.getComponent().getClassName());
        DigitalValidationActivity camera = Robolectric.buildActivity(DigitalValidationActivity.class, leitura)
                .setup().get();
        // surfaceCreated is called by hand with the preview's holder; that is what makes the
        // reader open the camera reached below.
        camera.surfaceCreated(((SurfaceView) camera.findViewById(R.id.camera_preview_view)).getHolder());
        // The camera is reached through BarcodeActivity.reader, then BarcodeReader.mCameraHolder,
        // then the holder's own camera field.
        Object holder = campo(campo(camera, BarcodeActivity.class, "reader"), BarcodeReader.class, "mCameraHolder");
        Camera aberta = (Camera) campo(holder, holder.getClass(), "camera");
        // The frame must have the preview size so the reader interprets the bytes with the right
        // width and height.
        Camera.Size tamanho = aberta.getParameters().getPreviewSize();

        // ISO-8859-1 encodes each character, including ê, as one byte; the same bytes feed the
        // code check at the end.
        byte[] mensagem = "Transferência\nValor: R$ 10,00\nFavorecido: Maria".getBytes(StandardCharsets.ISO_8859_1);
        // NO_WRAP keeps the Base64 on one line, and the result intent must carry exactly this
        // string.
        String qr = Base64.encodeToString(mensagem, Base64.NO_WRAP);
        byte[] quadro = quadro(qr, tamanho.width, tamanho.height);
        Intent resultado = null;
        // the camera hands frames until the reader has read the same text twice
        for (int i = 0; i < 100 && resultado == null; i++) {
            // At most 100 frames at 50 ms apart, about five seconds; if none yields a result,
            // resultado stays null and the next assertion fails.
            shadowOf(aberta).invokePreviewCallback(quadro);
            Thread.sleep(50);
            idle();
            resultado = shadowOf(camera).getNextStartedActivity();
        }
        assertEquals(DigitalValidationResultActivity.class.getName(), resultado.getComponent().getClassName());
        assertEquals(qr, resultado.getStringExtra("barcoderesult"));

        DigitalValidationResultActivity r = Robolectric.buildActivity(DigitalValidationResultActivity.class, resultado)
                .setup().get();
        // The first message line becomes the title, and each "Label: value" line becomes a label
        // line plus a value line; the blocks are separated by a blank line, and trim drops
        // trailing whitespace.
        assertEquals("Transferência", ((TextView) r.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Valor\nR$ 10,00\n\nFavorecido\nMaria", ((TextView) r.findViewById(R.id.tvInformacoes)).getText()
                .toString().trim());
        // The time is read after the screen computed its code, so a 30-second boundary may fall in
        // between; that is why the previous window is accepted too.
        long agora = System.currentTimeMillis();
        String codigo = ((TextView) r.findViewById(R.id.tvCode)).getText().toString();
        // BigInteger.toByteArray prepends a zero sign byte when the top bit is set, as with the
        // leading f8, giving 33 bytes; the last 32 bytes are the seed itself.
        byte[] semente = Arrays.copyOfRange(SEMENTE, SEMENTE.length - 32, SEMENTE.length);
        assertTrue(codigo.equals(AtivacaoToken.autorizacao(semente, mensagem, agora))
                || codigo.equals(AtivacaoToken.autorizacao(semente, mensagem, agora - 30000)));
    }
}

/*
 * Checks that the payment page's barcode button leads, through the camera reader, to a posted
 * payment, and that script cleanup keeps addresses inside strings. boleto builds a barcode number
 * with its check digit, quadro paints it as an NV21 preview frame, camera reaches the Camera that
 * the reader opened by reflection, and entrega feeds frames until the reader closes. The session
 * itself is opened with the WebFragmentTest helpers, in their order: device setup, account list,
 * login, then the page menu.
 */
package br.com.elnoza.integrador.account.access.boleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.ITFWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.access.barcode.BarcodeActivity;
import br.com.elnoza.integrador.utils.WebUtils;
import br.com.quatelio.barcode.boleto.Modulo;

/** Na sessão, o botão da página de pagamento abre a câmera; o boleto lido vai para a página e a envia. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoletoActivityTest {

    /**
     * The check digit from Modulo.mod11 is inserted at index 4, after the first four digits, so 43
     * digits become the 44 of a barcode.
     */
    private static String boleto() {
        String semDv = "2379" + "7000" + "0000015075" + "1234567890123456789012345";
        int dv = Modulo.mod11(semDv, 1);
        return semDv.substring(0, 4) + dv + semDv.substring(4);
    }

    /** Quadro NV21 com as barras do ITF (1 px por módulo) no meio, fundo claro. */
    private static byte[] quadro(String digitos, int largura, int altura) throws Exception {
        // NV21 holds a luma plane of width times height bytes followed by half that for chroma;
        // 128 leaves the chroma neutral, and the loop below overwrites only the luma plane.
        byte[] nv21 = new byte[largura * altura * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Encodes one row of ITF bars, one pixel per module, which every image row repeats to give
        // vertical bars.
        BitMatrix barras = new ITFWriter().encode(digitos, BarcodeFormat.ITF, 0, 1);
        // Centres the bars; pixels outside them stay light at 220, bars are dark at 20.
        int margem = (largura - barras.getWidth()) / 2;
        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                boolean preto = x >= margem && x - margem < barras.getWidth() && barras.get(x - margem, 0);
                nv21[y * largura + x] = (byte) (preto ? 20 : 220);
            }
        }
        return nv21;
    }

    /** Entrega o quadro ao preview até o leitor fechar, no máximo {@code vezes} vezes. */
    private static void entrega(Camera camera, byte[] quadro, BoletoActivity leitor, int vezes) throws Exception {
        // Stops as soon as the reader is finishing; each round waits 50 ms for background decoding
        // and moves the looper 100 ms so the result posted back is handled.
        for (int i = 0; i < vezes && !leitor.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(quadro);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** A câmera que o leitor abriu (o aparelho entrega a ela os quadros do preview). */
    private static Camera camera(BoletoActivity leitor) throws Exception {
        // The field is declared on BarcodeActivity, so it is looked up there rather than on
        // BoletoActivity.
        Field campo = BarcodeActivity.class.getDeclaredField("reader");
        campo.setAccessible(true);
        Object leitorDeBarras = campo.get(leitor);
        campo = leitorDeBarras.getClass().getDeclaredField("mCameraHolder");
        campo.setAccessible(true);
        Object holder = campo.get(leitorDeBarras);
        // getField only finds a public field, which camera must be on the holder's class.
        campo = holder.getClass().getField("camera");
        campo.setAccessible(true);
        return (Camera) campo.get(holder);
    }

    @Test
    public void boletoLidoNaCameraEnviaAPaginaDePagamento() throws Exception {
        WebFragmentTest.preparaAparelho();
        Application app = RuntimeEnvironment.getApplication();
        // The reader checks for an autofocus camera, and a back camera is registered at id 0 so
        // there is one to open.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, traseira);

        // na sessão, o item "Pagamentos" do menu abre a página com o botão do leitor
        TransactionActivity sessao = WebFragmentTest.sessaoDaLista();
        WebView pagina = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = WebFragmentTest.urlCarregada(pagina);
        WebFragmentTest.carrega(pagina, login);
        WebFragmentTest.entra(pagina, login);
        Menu menu = ((NavigationView) sessao.findViewById(R.id.nav_view)).getMenu();
        // Item 3 of the page menu opens the payments page.
        sessao.onNavigationItemSelected(menu.getItem(3));
        String url = shadowOf(pagina).getLastLoadedUrl();
        String html = WebFragmentTest.pagina(url, null);
        WebFragmentTest.carrega(pagina, url);
        WebFragmentTest.ponte(pagina, "checkHTML", html, url);
        // Once the page is handed to the app, the injected script wires the page button to
        // startBoletoActivity.
        assertTrue(WebFragmentTest.scripts(pagina).toString().contains("jsinterface.startBoletoActivity()"));

        // o botão de código de barras da página chama a ponte JS
        WebFragmentTest.ponte(pagina, "startBoletoActivity");
        ShadowActivity.IntentForResult pedido = shadowOf(sessao).getNextStartedActivityForResult();
        assertEquals(BoletoActivity.class.getName(), pedido.intent.getComponent().getClassName());

        BoletoActivity leitor = Robolectric.buildActivity(BoletoActivity.class, pedido.intent).setup().get();
        // primeira vez: a ajuda abre antes da câmera
        ShadowActivity.IntentForResult ajuda = shadowOf(leitor).getNextStartedActivityForResult();
        assertEquals(BoletoAjudaActivity.class.getName(), ajuda.intent.getComponent().getClassName());
        BoletoAjudaActivity telaAjuda = Robolectric.buildActivity(BoletoAjudaActivity.class, ajuda.intent).setup().get();
        telaAjuda.findViewById(R.id.boleto_ajuda_ok_button).performClick();
        assertTrue(telaAjuda.isFinishing());
        // Returning the help screen's result to the reader lets it go on to the camera.
        shadowOf(leitor).receiveResult(ajuda.intent, shadowOf(telaAjuda).getResultCode(), shadowOf(telaAjuda).getResultIntent());

        // o aparelho cria a superfície do preview e entrega os quadros à câmera aberta
        SurfaceView preview = (SurfaceView) leitor.findViewById(R.id.camera_preview_view);
        // Called directly because no real surface is created here; this is when the reader opens
        // the camera.
        leitor.surfaceCreated(preview.getHolder());
        Camera camera = camera(leitor);
        // Frames are painted at the preview size the camera reports, so the reader reads buffers
        // of the size it expects.
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        String codigo = boleto();
        int dv = codigo.charAt(4) - '0';
        // dv % 9 + 1 always differs from dv: 0 and 9 become 1, 1 becomes 2, 8 becomes 9, so this
        // barcode has a wrong check digit.
        String dvErrado = codigo.substring(0, 4) + (dv % 9 + 1) + codigo.substring(5);
        // Ten frames with the wrong digit must not close the reader; the correct frame then gets
        // up to 100 tries.
        entrega(camera, quadro(dvErrado, tamanho.width, tamanho.height), leitor, 10);
        assertFalse(leitor.isFinishing());
        entrega(camera, quadro(codigo, tamanho.width, tamanho.height), leitor, 100);
        assertTrue(leitor.isFinishing());
        Intent lido = shadowOf(leitor).getResultIntent();
        assertEquals(boleto(), lido.getStringExtra(BoletoActivity.EXTRAS_OUTPUT));

        // Plays the reader's OK result arriving at the session, which injects the code into the
        // page's barcode field and submits it.
        shadowOf(sessao).receiveResult(pedido.intent, Activity.RESULT_OK, lido);
        shadowOf(Looper.getMainLooper()).idle();
        String injetado = shadowOf(pagina).getLastEvaluatedJavascript();
        assertNotNull(injetado);
        // o código vai para o campo e o formulário é enviado; o servidor responde com a conta lida
        assertTrue(injetado, injetado.contains("insereCodigoBarras(campoBoleto, '" + boleto() + "', '', true);"));
        // The form post is made by hand, as the WebView loads nothing, and the server must show
        // the transaction data with the value 150,75.
        String conta = WebFragmentTest.pagina(new URL(new URL(url), WebFragmentTest.acao(html)).toString(),
                "tipoPagamento=&codigoBarras=" + boleto());
        assertTrue(conta, conta.contains("Dados da Transação") && conta.contains("Valor: R$ 150,75"));
    }

    /** Os scripts injetados perdem os comentários, mas não um endereço dentro de uma string. */
    @Test
    public void enderecoNoScriptNaoViraComentario() {
        // Each comment is dropped with the newline after it and lines are joined, while a //
        // inside a quoted string is kept; the space before each comment stays.
        assertEquals("var volta = 'https://exemplo.com.br/'; abre(volta); ",
                WebUtils.clearJS("var volta = 'https://exemplo.com.br/'; // endereço\nabre(volta); // abre\n"));
    }
}

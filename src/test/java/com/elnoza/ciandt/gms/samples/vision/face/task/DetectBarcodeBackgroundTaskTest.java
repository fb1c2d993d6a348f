/*
 * Builds PDFs with PDFBox, opens them through PdfReaderActivity and follows the flow. The activity
 * starts DetectBarcodeBackgroundTask, and the service's result starts SplashScreen with either the
 * barcode or an error name in its extras; the splash then leads to MainActivity. A PDF whose first
 * page carries an ITF barcode ends with the boleto in a TransactionActivity. A page with only a
 * line, a non-PDF file and a two-page PDF each end with their own error.
 */
package com.elnoza.ciandt.gms.samples.vision.face.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.ITFWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.PdfReaderActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest;
import br.com.elnoza.integrador.splash.SplashScreen;
import br.com.elnoza.tracking.TrackingTest;
import start.Start;

/** J5a: um PDF aberto no app (PdfReaderActivity) tem o código de barras do boleto lido da página. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectBarcodeBackgroundTaskTest {

    /** Boleto de 44 dígitos com o DV geral (posição 5) certo. */
    private static final String BOLETO = "2379" + DetectBarcodeBackgroundTask.modulo11Banco("2379" + "7000" + "0000015075"
            + "1234567890123456789012345") + "7000" + "0000015075" + "1234567890123456789012345";

    /** Uma página de 600x200 pt com as barras do ITF (1,2 pt por módulo), ou só um traço; mais páginas em branco. */
    private static File pdf(String digitos, int paginas) throws Exception {
        File arquivo = File.createTempFile("boleto", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage pagina = new PDPage(new PDRectangle(600, 200));
            // Only the first page gets the 600x200 size and the drawing; later pages are
            // default-size and blank.
            for (int i = 0; i < paginas; i++) doc.addPage(i == 0 ? pagina : new PDPage());
            try (PDPageContentStream tela = new PDPageContentStream(doc, pagina)) {
                if (digitos != null) {
                    // Width 0 and height 1 ask ZXing for its smallest matrix, so each column is
                    // one module, drawn as a 1.2 pt bar 50 pt tall starting 40 pt from the left.
                    BitMatrix barras = new ITFWriter().encode(digitos, BarcodeFormat.ITF, 0, 1);
                    for (int x = 0; x < barras.getWidth(); x++) {
                        if (barras.get(x, 0)) tela.addRect(40 + x * 1.2f, 40, 1.2f, 50);
                    }
                } else {
                    // Without digits the page holds one 400x10 rectangle, a mark with no barcode
                    // in it.
                    tela.addRect(40, 40, 400, 10);
                }
                // One fill paints every rectangle added above.
                tela.fill();
            }
            doc.save(arquivo);
        }
        return arquivo;
    }

    /** Abre o PDF no app, roda o serviço e devolve a tela que o resultado abre (SplashScreen). */
    private static Intent lePdf(File arquivo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent ver = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(arquivo), "application/pdf");
        // Confirms the manifest routes a view intent for application/pdf to PdfReaderActivity
        // before the class is set explicitly.
        assertEquals(PdfReaderActivity.class.getName(), app.getPackageManager().resolveActivity(ver, 0).activityInfo.name);
        ver.setClassName(app, PdfReaderActivity.class.getName());
        PdfReaderActivity leitor = Robolectric.buildActivity(PdfReaderActivity.class, ver).setup().get();

        Intent servico = shadowOf(app).getNextStartedService();
        assertEquals(DetectBarcodeBackgroundTask.class.getName(), servico.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and given create and one start command.
        Robolectric.buildService(DetectBarcodeBackgroundTask.class, servico).create().startCommand(0, 1);

        Intent proxima = null;
        // Polls up to 200 times, sleeping 50 ms and advancing the main looper 100 ms each round,
        // giving the result about 10 seconds of real time to start an activity.
        for (int i = 0; i < 200 && proxima == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            proxima = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(proxima);
        assertEquals(SplashScreen.class.getName(), proxima.getComponent().getClassName());
        assertTrue(leitor.isFinishing());
        return proxima;
    }

    private static MainActivity abreApp(Intent splashIntent) throws Exception {
        // o usuário já permitiu o que a splash pede (com os grupos, como o Android dá a este alvo)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Start.allowed(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO}));
        // ChaveDeSegurancaTest.proxima turns the built splash into the intent for MainActivity,
        // which is then built and its main looper drained.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        Intent main = ChaveDeSegurancaTest.proxima(splash);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pdfComBoletoLevaAContaComOBoleto() throws Exception {
        // Stores one account and sets a Wi-Fi state through helpers from other tests before the
        // PDF is read.
        WebFragmentTest.guardaConta("1234", "56789", "0");
        TrackingTest.wifi(RuntimeEnvironment.getApplication());

        Intent splash = lePdf(pdf(BOLETO, 1));
        assertEquals(BOLETO, splash.getStringExtra(DetectBarcodeBackgroundTask.BARCODE_KEY));

        MainActivity main = abreApp(splash);
        assertEquals(AccountFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        // uma conta só: a lista abre a sessão dela com o boleto (depois do tutorial da primeira vez)
        Intent sessao = shadowOf(main).getNextStartedActivity();
        // Walkthrough intents may come first and are skipped until another activity appears.
        while (sessao != null && sessao.getComponent().getClassName().endsWith("WalkthroughActivity")) {
            sessao = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(TransactionActivity.class.getName(), sessao.getComponent().getClassName());
        // Only create is run on TransactionActivity; after it, the application instance must hold
        // the same 44-digit code.
        Robolectric.buildActivity(TransactionActivity.class, sessao).create();
        assertEquals(BOLETO, IntegradorApplication.getInstance().getInfosBoleto().getBoleto());
    }

    @Test
    public void pdfSemBoletoMostraOErro() throws Exception {
        Intent splash = lePdf(pdf(null, 1));
        assertEquals(DetectBarcodeError.NoBarcodeDetect.name(), splash.getStringExtra(DetectBarcodeBackgroundTask.ERROR_KEY));

        MainActivity main = abreApp(splash);
        String erro = main.getString(R.string.error_pdf_default);
        boolean mostrado = false;
        // Every shown dialog is checked, and one that is showing with message text equal to
        // error_pdf_default is enough.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = (TextView) d.findViewById(android.R.id.message);
            mostrado |= d.isShowing() && msg != null && erro.equals(msg.getText().toString());
        }
        assertTrue(mostrado);
    }

    @Test
    public void arquivoInvalidoOuComDuasPaginasDaOErroDoCaso() throws Exception {
        File invalido = File.createTempFile("boleto", ".pdf");
        Files.write(invalido.toPath(), "não é um PDF".getBytes("UTF-8"));
        // Bytes that are not a PDF give InvalidPDF; a valid boleto on page one of a two-page file
        // still gives PagesExceeded.
        assertEquals(DetectBarcodeError.InvalidPDF.name(), lePdf(invalido).getStringExtra(DetectBarcodeBackgroundTask.ERROR_KEY));
        assertEquals(DetectBarcodeError.PagesExceeded.name(),
                lePdf(pdf(BOLETO, 2)).getStringExtra(DetectBarcodeBackgroundTask.ERROR_KEY));
    }
}

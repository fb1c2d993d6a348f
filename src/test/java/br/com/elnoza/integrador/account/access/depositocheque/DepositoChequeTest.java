/*
 * Covers the cheque deposit feature: capture and save, the list's rename, move to history and
 * delete, and sending the saved cheques through the deposit page of a banking session.
 * chequeCapturado plays the camera's result, writing each side's JPEG and one-byte-per-pixel image
 * to the cheque data source and returning a ChequeVO that is not yet saved. The list tests open
 * MainActivity with abreMain, which fills the main and mainController fields that the other
 * helpers read. The accepted-terms flag in DepositoChequeGerenciadorTermos and the cheque database
 * are shared by the tests, so each sets what it needs first.
 */
package br.com.elnoza.integrador.account.access.depositocheque;

import static br.com.elnoza.integrador.account.access.WebFragmentTest.pagina;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.access.depositocheque.envio.DepositoChequeListActivity;
import br.com.elnoza.integrador.account.access.depositocheque.captura.CameraChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.captura.SalvaChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.consulta.FotoChequePopupActivity;
import br.com.elnoza.integrador.account.access.depositocheque.consulta.HistoricoChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeValor;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.quatelio.cmc7.CMC7;

/**
 * Depósito de cheque pela foto. A câmera e o OCR nativo são do aparelho: aqui o leitor não
 * carrega, a tela da câmera avisa e fecha, e o teste faz o papel da captura entregando o cheque
 * que ela devolveria (CMC7 lido e imagens gravadas em cheques.db).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepositoChequeTest {

    /**
     * Its toString is the key getChequeByCmc7 looks cheques up by; banco, agência and cheque
     * number appear as the first, second and last fields.
     */
    static final CMC7 CMC7_LIDO = new CMC7("237", "1234", "0000123456", "018", "5", "000012");

    private MainActivity main;
    /**
     * Kept so volta can pause and resume the list after a child screen returns.
     */
    private ActivityController<MainActivity> mainController;

    /**
     * Grants permissions and declares a camera with autofocus and a back camera at id 0; unlike
     * WebFragmentTest.preparaAparelho, no network is set.
     */
    @Before
    public void aparelho() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo traseira = new Camera.CameraInfo();
        traseira.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, traseira);
    }

    @Test
    public void capturaSalvaEListaOCheque() throws Exception {
        abreMain();
        // sem os termos aceitos na página da conta, só o aviso
        menu(R.id.deposito_de_cheque);
        // Without accepted terms the menu item only shows a notice, and the home fragment is not
        // put in the container.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DepositoChequeHomeFragment);
        ShadowDialog.getLatestDialog().dismiss();

        DepositoChequeGerenciadorTermos.setTermosAceitos(true);
        menu(R.id.deposito_de_cheque);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DepositoChequeHomeFragment);
        // Confirms the dialog shown on entering, leaving the empty-list message on screen.
        botao(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMsgChequeVazio).getVisibility());

        main.findViewById(R.id.fbCapturarCheque).performClick();
        Intent captura = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraChequeActivity.class.getName(), captura.getComponent().getClassName());
        CameraChequeActivity camera = Robolectric.buildActivity(CameraChequeActivity.class, captura).setup().get();
        idle();
        // o OCR do CMC7 não carrega na JVM: a câmera avisa e fecha sem cheque
        assertEquals(camera.getString(R.string.camera_error_tesseract_init), ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
        assertEquals(CameraChequeActivity.CAPTURA_FALHOU, shadowOf(camera).getResultCode());

        // a captura devolve o cheque lido (frente e verso) e a lista abre a tela de salvar
        shadowOf(main).receiveResult(captura, Activity.RESULT_OK, new Intent().putExtra("Cheque", chequeCapturado(CMC7_LIDO)));
        Intent novo = shadowOf(main).getNextStartedActivity();
        assertTrue(novo.getBooleanExtra("ChequeNovo", false));
        SalvaChequeActivity salva = Robolectric.buildActivity(SalvaChequeActivity.class, novo).setup().get();
        // Bank, agency and cheque number are filled from the CMC7 line read, not typed by the
        // user.
        assertEquals("237", ((TextView) salva.findViewById(R.id.num_banco)).getText().toString());
        assertEquals("1234", ((TextView) salva.findViewById(R.id.num_agencia)).getText().toString());
        assertEquals("000012", ((TextView) salva.findViewById(R.id.num_cheque)).getText().toString());

        salva.findViewById(R.id.img_frente).performClick();
        Intent foto = shadowOf(salva).getNextStartedActivity();
        assertEquals(FotoChequePopupActivity.class.getName(), foto.getComponent().getClassName());
        FotoChequePopupActivity popup = Robolectric.buildActivity(FotoChequePopupActivity.class, foto).setup().get();
        assertFalse(popup.isFinishing());

        // sem valor não salva
        ((EditText) salva.findViewById(R.id.field_descricao)).setText("Aluguel");
        // With a description but no value, saving keeps the screen open and shows a dialog that is
        // then confirmed.
        salva.findViewById(R.id.bt_salvar_cheque).performClick();
        assertFalse(salva.isFinishing());
        botao(DialogInterface.BUTTON_POSITIVE);

        EditText valor = (EditText) salva.findViewById(R.id.field_valor);
        valor.setText("123456");
        // Digits are read as cents and masked as typed: 123456 shows as 1.234,56.
        assertEquals("1.234,56", valor.getText().toString());
        salva.findViewById(R.id.bt_salvar_cheque).performClick();
        assertTrue(salva.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(salva).getResultCode());
        volta(novo, salva);

        assertEquals("MEUS CHEQUES (1)", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        View linha = linha(0);
        assertEquals("Aluguel", ((TextView) linha.findViewById(R.id.Descricao)).getText().toString());
        // The CMC7 account field 0000123456 is shown as 012345-6.
        assertEquals("012345-6", ((TextView) linha.findViewById(R.id.Conta)).getText().toString());
        ChequeVO salvo = new DepositoChequeDataSource(main).getChequeByCmc7(CMC7_LIDO.toString());
        // The value is stored as whole part and cents: 1234 * 100 + 56 = 123456.
        assertEquals(123456, salvo.getValor().getValorInteiro() * 100 + salvo.getValor().getValorCentavos());
    }

    @Test
    public void menuDaListaRenomeiaMoveParaOHistoricoEExclui() throws Exception {
        DepositoChequeDataSource dados = new DepositoChequeDataSource(RuntimeEnvironment.getApplication());
        // Two cheques of 50,00 are stored straight in the data source, so the list shows two rows
        // without going through the camera.
        for (String cheque : new String[]{"000012", "000013"}) {
            ChequeVO c = chequeCapturado(new CMC7("237", "1234", "0000123456", "018", "5", cheque));
            c.setValor(new ChequeValor(50, 0));
            c.setDescricao("Cheque " + cheque);
            dados.createCheque(c);
        }
        DepositoChequeGerenciadorTermos.setTermosAceitos(true);
        abreMain();
        // Opening the feature from the home card shows the same entry dialog, confirmed below.
        main.findViewById(R.id.llDepositoCheque).performClick();
        idle();
        botao(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MEUS CHEQUES (2)", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());

        escolhe(linha(0), R.id.rename);
        Intent edicao = shadowOf(main).getNextStartedActivity();
        assertEquals(SalvaChequeActivity.class.getName(), edicao.getComponent().getClassName());
        SalvaChequeActivity salva = Robolectric.buildActivity(SalvaChequeActivity.class, edicao).setup().get();
        // Editing reopens the save screen with the stored value formatted as 50,00.
        assertEquals("50,00", ((EditText) salva.findViewById(R.id.field_valor)).getText().toString());
        ((EditText) salva.findViewById(R.id.field_descricao)).setText("Aluguel de maio");
        salva.findViewById(R.id.bt_salvar_cheque).performClick();
        volta(edicao, salva);
        assertEquals("Aluguel de maio", ((TextView) linha(0).findViewById(R.id.Descricao)).getText().toString());

        // Moving a cheque to history asks for confirmation; afterwards the list shows one cheque
        // and the data source one sent cheque.
        escolhe(linha(1), R.id.mover_historico);
        botao(DialogInterface.BUTTON_POSITIVE);
        assertEquals("MEUS CHEQUES (1)", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, dados.getChequesEnviados().size());

        main.findViewById(R.id.fbVerHistorico).performClick();
        Intent historico = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoricoChequeActivity.class.getName(), historico.getComponent().getClassName());
        HistoricoChequeActivity h = Robolectric.buildActivity(HistoricoChequeActivity.class, historico).setup().get();
        assertEquals(1, ((ListView) h.findViewById(R.id.lista_cheques)).getAdapter().getCount());

        // Deleting the last cheque of the list leaves the cheque in history alone: one sent cheque
        // remains and none unsent.
        escolhe(linha(0), R.id.delete);
        botao(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvMsgChequeVazio).getVisibility());
        assertEquals(0, dados.getChequesNaoEnviados().size());
        assertEquals(1, dados.getChequesEnviados().size());
    }

    @Test
    public void enviaOsChequesPelaPaginaDeDepositoDaSessao() throws Exception {
        DepositoChequeDataSource dados = new DepositoChequeDataSource(RuntimeEnvironment.getApplication());
        CMC7[] cmc7s = {new CMC7("237", "1234", "0000123456", "018", "5", "000020"),
                new CMC7("341", "0042", "0000654321", "018", "5", "000777")};
        for (CMC7 cmc7 : cmc7s) {
            ChequeVO c = chequeCapturado(cmc7);
            // 150 whole and 5 cents on each cheque; the apostrophe in the description checks the
            // escaping of the script sent to the page.
            c.setValor(new ChequeValor(150, 5));
            c.setDescricao("Cheque d'água");
            // A fixed capture date, so the history check can tell the send date from it.
            c.setDataCaptura(new GregorianCalendar(2020, Calendar.JANUARY, 2).getTime());
            dados.createCheque(c);
        }
        Account conta = WebFragmentTest.guardaConta("1234", "56789", "0");

        // a sessão da conta, aberta como a lista de contas a abre
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class)
                .putExtra(Account.class.toString(), conta).putExtra("filterSelection", "N");
        TransactionActivity sessao = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = WebFragmentTest.urlCarregada(web);
        // Keeps the ";jsessionid=..." part and the base URL up to Login.do, to build other pages
        // of the same server session.
        String sid = login.replaceFirst(".*(;jsessionid=\\w+).*", "$1");
        String base = login.substring(0, login.indexOf("Login.do"));
        // o usuário entra e abre "Depositar cheques"; a página traz o seu código de controle
        pagina(base + "ValidaLogin.do" + sid, "agencia=1234&conta=56789&digito=0&titular=1&senha=1357");
        String deposito = base + "DepositarCheque.do" + sid;
        String html = pagina(deposito, null);
        // The deposit page calls enviaImgsCheque with a control code, which the test later passes
        // to the bridge as the page would.
        Matcher m = Pattern.compile("enviaImgsCheque\\('(\\w+)'").matcher(html);
        assertTrue(m.find());
        String ctrl = m.group(1);
        // o WebView termina a página e a entrega ao app, que mostra o botão de depósito
        WebFragmentTest.carrega(web, deposito);
        WebFragmentTest.ponte(web, "checkHTML", html, deposito);
        idle();
        // Handing the deposit page to the app shows the button that opens the captured cheques.
        assertEquals(View.VISIBLE, sessao.findViewById(R.id.acessoconta_deposito).getVisibility());
        assertTrue(DepositoChequeGerenciadorTermos.isTermosAceitos());

        sessao.findViewById(R.id.view_listacapturados).performClick();
        Intent escolha = shadowOf(sessao).getNextStartedActivity();
        assertEquals(DepositoChequeListActivity.class.getName(), escolha.getComponent().getClassName());
        DepositoChequeListActivity lista = Robolectric.buildActivity(DepositoChequeListActivity.class, escolha).setup().get();
        ListView cheques = (ListView) lista.findViewById(R.id.lista_cheques);
        assertEquals(2, cheques.getAdapter().getCount());
        String primeiro = ((ChequeVO) cheques.getAdapter().getItem(0)).getCmc7Usuario().toString();
        String segundo = ((ChequeVO) cheques.getAdapter().getItem(1)).getCmc7Usuario().toString();
        // Selects both cheques, by position and id, before sending them.
        cheques.performItemClick(null, 0, 0);
        cheques.performItemClick(null, 1, 1);
        lista.findViewById(R.id.view_enviar_cheque).performClick();
        assertTrue(lista.isFinishing());
        // Delivers the list's result to the session, which then calls enviaCheques on the page.
        shadowOf(sessao).receiveResult(escolha, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
        idle();
        String valor = new ChequeValor(150, 5).valorJs();
        // Each cheque adds three array items in list order, CMC7, value as given by valorJs, and
        // description with the apostrophe escaped as \'.
        assertEquals("enviaCheques(['" + primeiro + "', '" + valor + "', 'Cheque d\\'água', '" + segundo + "', '" + valor
                + "', 'Cheque d\\'água']);", shadowOf(web).getLastEvaluatedJavascript());

        // a página envia as imagens: enviaImgsCheque(ctrl, cmc7s separados por vírgula, envelope)
        Object js = shadowOf(web).getJavascriptInterface("DepositoChequeJsInterface");
        java.lang.reflect.Method envia = js.getClass().getMethod("enviaImgsCheque", String.class, String.class, String.class);
        envia.setAccessible(true);
        // Both CMC7 lines go comma-separated, with envelope "1", as the page sends them.
        envia.invoke(js, ctrl, cmc7s[0] + "," + cmc7s[1], "1");
        StringBuilder resultados = new StringBuilder();
        // Matches resultadoEnvioImgsCheque with three quoted arguments; the second, a possibly
        // negative number, is the result code, which must be 0.
        m = Pattern.compile("resultadoEnvioImgsCheque\\('([^']*)','(-?\\d+)','([^']*)'\\);").matcher("");
        String ultimo = null;
        int recebidos = 0;
        // uma tarefa por vez: dois resultados que chegam juntos não se sobrepõem
        for (int i = 0; i < 2000 && recebidos < 2; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String js2 = shadowOf(web).getLastEvaluatedJavascript();
            // A script counts only when it differs from the last one counted and matches the
            // result pattern.
            if (js2 != null && !js2.equals(ultimo) && m.reset(js2).find()) {
                ultimo = js2;
                recebidos++;
                assertEquals(js2, "0", m.group(2));
                // Builds, per cheque, the ":[cmc7]:[true]:[third argument]:[time]" text that the
                // page returns at the end, with the current time.
                resultados.append(":[").append(m.group(1)).append("]:[true]:[").append(m.group(3)).append("]:[")
                        .append(new java.text.SimpleDateFormat("dd-MM-yyyy HH-mm-ss").format(new Date())).append("]");
            }
        }
        assertEquals(2, recebidos);
        // a página devolve o resultado final pela URL js-call:resultadoCheques
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "js-call:resultadoCheques" + java.net.URLEncoder.encode(resultados.toString(), "UTF-8"));
        assertEquals(0, dados.getChequesNaoEnviados().size());
        assertEquals(2, dados.getChequesEnviados().size());
        // o histórico mostra a data do envio, não a da captura
        HistoricoChequeActivity h = Robolectric.buildActivity(HistoricoChequeActivity.class).setup().get();
        ListView enviados = (ListView) h.findViewById(R.id.lista_cheques);
        String status = ((TextView) enviados.getAdapter().getView(0, null, enviados).findViewById(R.id.dt_status)).getText().toString();
        // The status line must start with the transmitted-at label and must not show the capture
        // date set above.
        assertTrue(status, status.startsWith(h.getString(R.string.transmitido_em)) && !status.contains("02/01/2020"));
    }

    private void abreMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        idle();
    }

    private void menu(int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        idle();
    }

    /** A tela aberta termina e a lista volta à frente. */
    private void volta(Intent aberta, Activity tela) {
        shadowOf(main).receiveResult(aberta, shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
        // Delivering the result alone does not bring the list back; pause then resume plays the
        // list screen returning to the front.
        mainController.pause().resume();
        idle();
    }

    /** O usuário toca em "mais" na linha e escolhe o item do menu. */
    private void escolhe(View linha, int item) {
        linha.findViewById(R.id.button_more).performClick();
        idle();
        // A new PopupMenu is inflated from the list menu only to get a MenuItem with the wanted
        // id, which goes straight to the adapter, since the adapter is the menu's listener; an id
        // missing from that menu gives a null item.
        PopupMenu p = new PopupMenu(main, linha);
        p.inflate(R.menu.menu_deposito_home);
        ListView lista = (ListView) main.findViewById(R.id.lvCheques);
        ((PopupMenu.OnMenuItemClickListener) lista.getAdapter()).onMenuItemClick(p.getMenu().findItem(item));
        idle();
    }

    private View linha(int i) {
        ListView lista = (ListView) main.findViewById(R.id.lvCheques);
        // Without measure and layout the ListView has no child rows; 480 by 800 pixels fits the
        // rows used here.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);
        // getChildAt counts visible rows, so it matches the list position only while the list is
        // at the top.
        return lista.getChildAt(i);
    }

    private static void botao(int qual) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing; it is cast to the support AlertDialog to reach
        // its buttons.
        assertTrue(d.isShowing());
        ((AlertDialog) d).getButton(qual).performClick();
        idle();
    }

    /**
     * Runs only the tasks already due on the main looper, without moving its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * O que a câmera devolve depois de frente e verso: as imagens retificadas (JPEG) e
     * binarizadas (um byte por pixel, 0 = preto) de cada lado gravadas em cheques.db e a
     * miniatura da frente.
     */
    static ChequeVO chequeCapturado(CMC7 cmc7) {
        DepositoChequeDataSource dados = new DepositoChequeDataSource(RuntimeEnvironment.getApplication());
        ChequeVO cheque = new ChequeVO();
        // Both the OCR and the user CMC7 are set to the same value.
        cheque.setStatus(ChequeVO.ChequeEstado.NAOENVIADO);
        cheque.setCmc7OCR(cmc7);
        cheque.setCmc7Usuario(cmc7);
        long[] ids = new long[4];
        Bitmap frente = null;
        for (int lado = 0; lado < 2; lado++) {
            // Each side is a 320 by 144 white image with a black bar, at rows 110 to 126 on the
            // front and 60 higher on the back; the class's NATIVE graphics mode gives real pixel
            // data.
            Bitmap b = Bitmap.createBitmap(320, 144, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            c.drawRect(20, 110 - lado * 60, 300, 126 - lado * 60, p);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 50 for the photo of each side.
            b.compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            byte[] bin = new byte[px.length];
            for (int i = 0; i < px.length; i++) {
                // Only black and white are drawn, so the lowest byte of each pixel is enough:
                // below 128 becomes 0, the rest 255.
                bin[i] = (px[i] & 0xFF) < 128 ? 0 : (byte) 255;
            }
            // Images go into the database at once, in the order front, front binary, back, back
            // binary; the cheque itself is stored only when the caller saves it.
            ids[lado * 2] = dados.createImagem(jpeg.toByteArray());
            ids[lado * 2 + 1] = dados.createImagem(bin);
            if (lado == 0) frente = b;
        }
        cheque.setIdImagemFrente(ids[0]);
        cheque.setIdImagemFrenteBin(ids[1]);
        cheque.setIdImagemVerso(ids[2]);
        cheque.setIdImagemVersoBin(ids[3]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The preview is the front scaled to 156 by 70 and stored as PNG.
        Bitmap.createScaledBitmap(frente, 156, 70, true).compress(Bitmap.CompressFormat.PNG, 100, png);
        cheque.setBytesImagemPreview(png.toByteArray());
        // The capture date is now, unless the caller sets another one.
        cheque.setDataCaptura(new Date());
        return cheque;
    }
}

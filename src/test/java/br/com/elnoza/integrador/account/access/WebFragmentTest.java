/*
 * Drives an internet banking session of TransactionActivity end to end under Robolectric, and
 * offers static helpers that the boleto and cheque deposit tests reuse. Setup runs in a fixed
 * order: preparaAparelho grants permissions and Wi-Fi, telaDaLista saves an account and taps it in
 * MainActivity's list, urlCarregada waits for the login URL, carrega plays the WebView's page
 * start and finish, and entra submits the login and hands the menu page to the app. Pages come
 * over HTTP through pagina from the server whose base URL is the integrador.servidor system
 * property, and ponte calls the jsinterface bridge by reflection. The helpers advance the shared
 * main looper by hand, and the saved account lives in the app database.
 */
package br.com.elnoza.integrador.account.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.TokenAdvertisingActivity;
import br.com.elnoza.integrador.settings.AppSettings;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import server.StandIn;
import token.AtivacaoToken;

/**
 * A sessão de internet banking de uma conta guardada. O WebView do Robolectric não carrega
 * nada: o teste faz o papel dele (busca as páginas no servidor substituto) e o da página (chama a
 * ponte jsinterface como a página chamaria).
 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    /**
     * Runs before each test, so every activity built afterwards finds its permissions granted and
     * a connected network.
     */
    @Before
    public void aparelho() {
        preparaAparelho();
    }

    /** O aparelho: permissões dadas, Wi-Fi. */
    public static void preparaAparelho() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting through the shadow application makes permission checks pass without any runtime
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The arguments are state CONNECTED, type Wi-Fi, subtype 0, available and connected, so
        // connectivity checks see a live Wi-Fi link.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /**
     * The pt-BR locale qualifier matters for the phone number rewrite checked further down.
     */
    @Test
    @Config(qualifiers = "pt-rBR")
    public void contaDaListaEntraNaSessaoUsaOMenuDaPaginaESai() throws Exception {
        TransactionActivity sessao = sessaoDaLista();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = urlCarregada(web);
        // The login URL must carry a session id in the path and an im parameter made of word
        // characters and percent escapes, after the server base URL.
        assertTrue(login, login.matches(System.getProperty("integrador.servidor")
                + "/mobilev2/android/Login\\.do;jsessionid=\\w+\\?im=[\\w%]+"));
        // Only the suffix the app appends to the user agent is checked; the WebView's own prefix
        // is left free.
        assertTrue(web.getSettings().getUserAgentString(), web.getSettings().getUserAgentString()
                .endsWith("  BradV43  BradChequeV2 3.2.19 Varejo  PDF 27"));

        // The saved account 56789 with digit 0 is prefilled as '567890', agency '1234' and holder
        // '1' (ownership 1), and the page also gets a hook that passes the typed password to
        // savePassword.
        List<String> scripts = carrega(web, login);
        assertTrue(scripts.toString(), scripts.toString().contains("preencheLogin('567890', '1234', '1');"));
        assertTrue(scripts.toString().contains("jsinterface.savePassword(document.getElementById('senha').value)"));
        String valida = entra(web, login);

        // The title comes from the tituloEmbarcada field that entra passes to setWebTitle.
        assertEquals("Minha Conta", sessao.getSupportActionBar().getTitle().toString());
        Menu menu = ((NavigationView) sessao.findViewById(R.id.nav_view)).getMenu();
        // The five items come from the conteudoMenu markup that entra passed to
        // createHamburguerMenu.
        assertEquals(5, menu.size());
        assertEquals("Saldos e Extratos", menu.getItem(0).getTitle().toString());
        sessao.onNavigationItemSelected(menu.getItem(0));
        // Choosing an item makes the app load the matching page with the same jsessionid in its
        // path.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/Saldo.do;jsessionid="));

        // um telefone da página (aparelho em pt-BR) liga com o código da operadora guardado em Ajustes
        AppSettings.saveCode(sessao, "21");
        // A tel: link is intercepted by the app's WebViewClient, which starts a dialer intent with
        // the number rewritten using the saved code "21".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:30001002");
        assertEquals("tel:0211130001002", shadowOf(sessao).getNextStartedActivity().getDataString());

        // The footer button makes the app load the Logout page for the current session.
        sessao.findViewById(R.id.view_footer_main_drawer_rlEncerrarSessao).performClick();
        String sair = shadowOf(web).getLastLoadedUrl();
        assertTrue(sair, sair.contains("/Logout.do;jsessionid="));
        carrega(web, sair);
        // Closing runs after background work, so the loop sleeps for real time and moves the
        // looper clock forward, up to 50 rounds, until the activity is finishing.
        for (int i = 0; i < 50 && !sessao.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(sessao.isFinishing());
        // Checks the server side: the Menu page of the same session, reached by swapping
        // ValidaLogin.do for Menu.do in the URL, now reports the session as closed.
        assertTrue(pagina(valida.replace("ValidaLogin.do", "Menu.do"), null).contains("Sessão encerrada"));
    }

    @Test
    public void chaveAtivadaPelaPaginaPreencheAChaveDeSegurancaDepoisDoPin() throws Exception {
        TransactionActivity sessao = sessaoDaLista();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = urlCarregada(web);
        carrega(web, login);
        String valida = entra(web, login);

        // a página de ativação passa os dois códigos; o app ativa a chave no servidor e pede o PIN
        JsonObject chaveDaConta = null;
        // Finds the account with agency 1234 in the server data, then the token whose serie equals
        // that account's token field; if nothing matches, chaveDaConta stays null and the next
        // call throws NullPointerException.
        for (JsonElement conta : dados("accounts.json").getAsJsonArray()) {
            if (conta.getAsJsonObject().get("agencia").getAsString().equals("1234")) {
                for (JsonElement t : dados("tokens.json").getAsJsonArray()) {
                    if (t.getAsJsonObject().get("serie").equals(conta.getAsJsonObject().get("token"))) {
                        chaveDaConta = t.getAsJsonObject();
                    }
                }
            }
        }
        // Plays the activation page passing both codes; the second one is derived from the token's
        // bloco by AtivacaoToken.segundoCodigo.
        ponte(web, "ativaToken", chaveDaConta.get("codigo").getAsString(),
                AtivacaoToken.segundoCodigo(chaveDaConta.get("bloco").getAsString()));
        Intent pin = null;
        // Polls up to 100 rounds for the PIN screen; getNextStartedActivity consumes each intent,
        // so the first-session tutorial is dropped and polling goes on.
        for (int i = 0; i < 100 && pin == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            pin = shadowOf(sessao).getNextStartedActivity();
            if (pin != null && !pin.getComponent().getClassName().equals(TokenAdvertisingActivity.class.getName())) {
                pin = null; // o tutorial da primeira sessão
            }
        }
        assertNotNull(pin);
        // The PIN is typed twice with the same value, 2580, which the later transaction dialog
        // reuses.
        TokenAdvertisingActivity cadastro = Robolectric.buildActivity(TokenAdvertisingActivity.class, pin).setup().get();
        ((EditText) cadastro.findViewById(R.id.etPin1)).setText("2580");
        ((EditText) cadastro.findViewById(R.id.etPin2)).setText("2580");
        cadastro.findViewById(R.id.btPin).performClick();
        // After the PIN is saved, the app reports success to the page with a code of six to eight
        // digits.
        String sucesso = scripts(web).toString();
        assertTrue(sucesso, sucesso.matches(".*callback_Sucesso\\('\\d{6,8}'\\).*"));

        // uma transação pede a chave: o app pede o PIN e põe a chave no campo da página
        Menu menu = ((NavigationView) sessao.findViewById(R.id.nav_view)).getMenu();
        // Item 2 of the page menu opens the transfer page, whose HTML is fetched separately
        // because the WebView loads nothing.
        sessao.onNavigationItemSelected(menu.getItem(2));
        String transferencia = shadowOf(web).getLastLoadedUrl();
        String html = pagina(transferencia, null);
        carrega(web, transferencia);
        // Handing the transfer page to the app makes it ask for the PIN in a dialog, since the
        // page asks for the security key.
        ponte(web, "checkHTML", html, transferencia);
        idle();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.etPIN)).setText("2580");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With the right PIN, the autofill panel appears; tapping its token button writes the
        // generated key into the page's chaveSeguranca field.
        assertEquals(View.VISIBLE, sessao.findViewById(R.id.acessoconta_autopreencher_main).getVisibility());
        sessao.findViewById(R.id.acessoconta_autopreencher_main_token).performClick();
        Matcher chave = Pattern.compile("document.getElementById\\('chaveSeguranca'\\).value='(\\d+)'").matcher(scripts(web).toString());
        assertTrue(chave.find());
        // The key taken from the injected script is posted to the form action, resolved against
        // the page URL, and the server must accept it.
        assertTrue(pagina(new URL(new URL(transferencia), acao(html)).toString(), "chave=" + chave.group(1))
                .contains("Transferência confirmada"));
    }

    @Test
    public void voltarDepoisDeGirarOAparelhoVoltaNaPaginaSemSairDaSessao() throws Exception {
        ActivityController<TransactionActivity> tela = telaDaLista();
        WebView web = (WebView) tela.get().findViewById(R.id.wvMobile);
        String login = urlCarregada(web);
        carrega(web, login);
        entra(web, login);
        // o aparelho gira: a tela é recriada; voltar pede à página a anterior, não encerra a sessão
        tela.recreate();
        tela.get().onBackPressed();
        assertFalse(tela.get().isFinishing());
        idle();
        // Back on the new instance must ask the page for its previous screen by evaluating
        // getVoltar() rather than closing the session.
        assertEquals("getVoltar()", shadowOf((WebView) tela.get().findViewById(R.id.wvMobile)).getLastEvaluatedJavascript());
    }

    @Test
    public void loginSemIdVirtualGeraOutroIdAntesDeCarregar() throws Exception {
        TransactionActivity sessao = sessaoDaLista();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String login = urlCarregada(web);
        // a página de sessão encerrada aponta o login sem ?im=: o app busca outro nonce e monta a URL de novo
        String semId = login.substring(0, login.indexOf(";jsessionid="));
        // True means the app takes over this load instead of letting the WebView follow it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, semId));
        // Waits up to 100 rounds for the app to fetch a new nonce in the background and load a
        // different login URL.
        for (int i = 0; i < 100 && login.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        String novo = shadowOf(web).getLastLoadedUrl();
        assertTrue(novo, novo.matches(".*/Login\\.do;jsessionid=\\w+\\?im=[\\w%]+"));
        assertTrue(!novo.equals(login));
    }

    /** Do launcher: item "Acesso à conta" do menu lateral, toque na conta guardada. */
    public static TransactionActivity sessaoDaLista() throws Exception {
        return telaDaLista().get();
    }

    /**
     * Returns the controller, not just the activity, so a test can recreate the screen later.
     */
    static ActivityController<TransactionActivity> telaDaLista() throws Exception {
        // The account must be saved before MainActivity is built, so its list shows it as the
        // first entry.
        guardaConta("1234", "56789", "0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.acesso_a_conta));
        idle();
        Intent proxima = tocaConta(main);
        assertEquals(TransactionActivity.class.getName(), proxima.getComponent().getClassName());
        // setup() runs the session through create, start and resume, which starts the background
        // task that loads the login page.
        return Robolectric.buildActivity(TransactionActivity.class, proxima).setup();
    }

    /** Toca a primeira conta da lista de contas; devolve a tela que o app abre. */
    public static Intent tocaConta(MainActivity main) {
        RecyclerView lista = (RecyclerView) main.findViewById(R.id.rvAccount);
        // A RecyclerView lays out no rows until measured and laid out, and
        // findViewHolderForAdapterPosition would return null; 480 by 800 pixels is enough for the
        // first row.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Null if the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A página de login preenchida: o usuário digita a senha e envia; o menu chega e a página o entrega ao app. */
    public static String entra(WebView web, String login) throws Exception {
        // The login page is fetched by GET so its HTML and form action can be handed to the app.
        String paginaLogin = pagina(login, null);
        ponte(web, "validaDDSFingerEnabled", paginaLogin, login);
        // Plays the page's hook passing the typed password 1357.
        ponte(web, "savePassword", "1357");
        // The form action may be relative, so it is resolved against the login URL.
        String valida = new URL(new URL(login), acao(paginaLogin)).toString();
        // Posts the login form; here the account goes with its digit joined, as the page prefilled
        // it, and the server answers with the menu page.
        String menuHtml = pagina(valida, "agencia=1234&conta=567890&digito=&titular=1&senha=1357");
        carrega(web, valida);
        ponte(web, "checkHTML", menuHtml, valida);
        // The menu markup sits in a hidden field with apostrophes escaped as &#39;, which are put
        // back before the app builds the side menu.
        ponte(web, "createHamburguerMenu", campo(menuHtml, "conteudoMenu").replace("&#39;", "'"));
        ponte(web, "setWebTitle", campo(menuHtml, "tituloEmbarcada"));
        // Runs the UI updates the bridge calls posted, so title and menu are in place when this
        // returns.
        idle();
        // Callers build other session URLs from this one, which keeps the jsessionid.
        return valida;
    }

    public static Account guardaConta(String agencia, String conta, String digito) throws Exception {
        Account a = new Account();
        a.setName("Maria");
        a.setAgency(agencia);
        a.setAccount(conta);
        a.setAccountDigit(digito);
        // Ownership 1 is what the login page later receives as holder '1'.
        a.setOwnership(1);
        // Written through the app's own DAO and database helper, so MainActivity reads the same
        // row.
        new AccountDAO(new DatabaseHelper(RuntimeEnvironment.getApplication()).getConnectionSource()).create(a);
        return a;
    }

    public static void idle() {
        // Runs only the tasks already due, without moving the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Espera a tarefa do id virtual mandar o WebView carregar a página de login. */
    public static String urlCarregada(WebView web) throws InterruptedException {
        // Polls up to 100 rounds, sleeping 50 ms for the background task and moving the clock 100
        // ms, until the WebView has a loaded URL; the assertion below fails if none came.
        for (int i = 0; i < 100 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        return shadowOf(web).getLastLoadedUrl();
    }

    /** O WebView termina de carregar a URL; devolve os scripts que o app injeta em seguida. */
    public static List<String> carrega(WebView web, String url) {
        // Calls the app's WebViewClient as a real load would, start then finish, which is where
        // the app queues its scripts.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return scripts(web);
    }

    /** Roda as tarefas da thread principal uma a uma, guardando cada script que o app injeta. */
    public static List<String> scripts(WebView web) {
        ShadowWebView s = shadowOf(web);
        List<String> scripts = new ArrayList<>();
        // The shadow keeps only the last evaluated script, so each change is recorded between
        // single tasks; a script equal to the one before it shows up only once.
        String ultimo = s.getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (s.getLastEvaluatedJavascript() != null && !s.getLastEvaluatedJavascript().equals(ultimo)) {
                ultimo = s.getLastEvaluatedJavascript();
                scripts.add(ultimo);
            }
        }
        return scripts;
    }

    /** A página chama um método da ponte jsinterface. */
    public static void ponte(WebView web, String metodo, Object... args) throws Exception {
        Object js = shadowOf(web).getJavascriptInterface("jsinterface");
        // Takes the first public method with that name and argument count; argument types must fit
        // the chosen method or invoke throws.
        for (Method m : js.getClass().getMethods()) {
            if (m.getName().equals(metodo) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                m.invoke(js, args);
                return;
            }
        }
        // Reached when the bridge has no such method with that many arguments.
        throw new NoSuchMethodException(metodo);
    }

    public static String pagina(String url, String formulario) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        // Null means GET; otherwise the text is sent as a UTF-8 url-encoded form body, which makes
        // the request a POST.
        if (formulario != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(formulario.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A response status of 400 or above makes getInputStream throw, so the test fails on
        // server errors.
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            // Reads until read returns -1; the body is decoded as UTF-8 at the end so multi-byte
            // characters split across buffers stay whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Um arquivo de dados do servidor substituto. */
    static JsonElement dados(String nome) throws Exception {
        // Reads a JSON data file of the server through StandIn.data and parses it.
        return JsonParser.parseString(new String(Files.readAllBytes(StandIn.data(nome).toPath()), StandardCharsets.UTF_8));
    }

    public static String acao(String html) {
        // Takes the first action attribute in the HTML, which callers resolve against the page
        // URL.
        Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1);
    }

    static String campo(String html, String id) {
        // The backreference makes the value end at the same kind of quote it starts with, and the
        // lazy group stops at the first one; the id goes into the pattern as it is.
        Matcher m = Pattern.compile("id=\"" + id + "\" value=(['\"])(.*?)\\1").matcher(html);
        assertTrue(html, m.find());
        return m.group(2);
    }
}

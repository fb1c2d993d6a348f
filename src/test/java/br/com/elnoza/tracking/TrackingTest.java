/*
 * Robolectric tests that drive the app and read back what a separate server received, by key,
 * through recebido. Each check follows one pattern: save the value held under a key, trigger the
 * app, then poll until a different object sits under that key. relatorio applies this to
 * "MobileDadosAdd" and idles the main looper between polls, so work posted to the UI thread can
 * run. aparelho runs before each test and puts the device on Wi-Fi, which the first test checks as
 * connectionType "WIFI". The second test calls StatusService and PushNotificationService directly,
 * with no activity.
 */
package br.com.elnoza.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.elnoza.tracking.model.ProjectEnum;
import br.com.elnoza.tracking.service.PushNotificationService;
import br.com.elnoza.tracking.service.StatusService;

/**
 * O estado do endomarketing na partida, o relatório geral da Home, a escolha de push nos ajustes
 * e o relatório de navegação da sessão, como o servidor os recebe.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Application app;

    @Before
    public void aparelho() {
        // Robolectric's Application for this test, reused by every helper that needs system
        // services.
        app = RuntimeEnvironment.getApplication();
        wifi(app);
    }

    /** O aparelho está conectado por Wi-Fi. */
    public static void wifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reported to the app as a connected Wi-Fi network, so the general report must carry
        // connectionType "WIFI".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** O aparelho está na Avenida Paulista, com o GPS ligado. */
    public static void naPaulista(Application app) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled before simulateLocation, so the simulated fix comes
        // from an active provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-23.5640);
        aqui.setLongitude(-46.6530);
        // The current time keeps the fix from looking stale to any code that checks its age.
        aqui.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(aqui);
    }

    @Test
    public void relatoriosDaHomeDosAjustesEDaSessaoChegamAoServidor() throws Exception {
        // Permissions, location and the saved account are all set before MainActivity is built, so
        // its start-up finds them in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        naPaulista(app);
        WebFragmentTest.guardaConta("1234", "56789", "0");

        // a partida do app pergunta ao servidor se o endomarketing do segmento (Classic) está ligado
        for (int i = 0; i < 250 && !IntegradorApplication.endomarketingStatus; i++) {
            Thread.sleep(20);
        }
        assertTrue(IntegradorApplication.endomarketingStatus);

        // The report saved before the activity starts lets relatorio wait for the one the Home
        // sends, not an earlier one.
        Object antes = recebido("MobileDadosAdd");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsonObject geral = relatorio(antes);
        JsonObject aparelho = geral.getAsJsonObject("deviceInfo");
        assertEquals("ANDROID", aparelho.get("deviceOS").getAsString());
        assertEquals("WIFI", aparelho.get("connectionType").getAsString());
        // The push hash must equal the token InstanceID returns for the configured push project
        // number with scope "GCM".
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.push_project_number), "GCM"),
                aparelho.get("devicePushHash").getAsString());
        JsonObject contas = geral.getAsJsonObject("userAppInfo").getAsJsonArray("RegisteredAccounts").get(0).getAsJsonObject();
        assertEquals("1234", contas.get("Agency").getAsString());
        // The account was saved as "56789" and "0", and the server receives them joined as
        // "567890".
        assertEquals("567890", contas.get("Account").getAsString());
        assertEquals(app.getPackageName(), geral.get("BundleName").getAsString());
        // navigationInfo belongs only to the session report checked at the end of this test.
        assertFalse(geral.has("navigationInfo"));

        // nos ajustes o usuário recusa as notificações: o servidor recebe a recusa de cada conta
        NavigationView menu = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(menu.getMenu().findItem(R.id.ajustes));
        // Runs the work the menu selection posted, so the settings view with btNoNotification
        // exists before the click.
        idle();
        // Saved before the click so the loop below can tell the new value from an old one.
        antes = recebido("ChangePush/1234/567890");
        main.findViewById(R.id.btNoNotification).performClick();
        for (int i = 0; i < 250 && recebido("ChangePush/1234/567890") == antes; i++) {
            Thread.sleep(20);
        }
        // String.valueOf lets the check pass whether the server stored the text "false" or a
        // Boolean.
        assertEquals("false", String.valueOf(recebido("ChangePush/1234/567890")));

        main.onNavigationItemSelected(menu.getMenu().findItem(R.id.acesso_a_conta));
        idle();
        // tocaConta returns the Intent that tapping the account starts, and TransactionActivity is
        // built from it.
        Intent proxima = WebFragmentTest.tocaConta(main);
        TransactionActivity sessao = Robolectric.buildActivity(TransactionActivity.class, proxima).setup().get();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        String url = WebFragmentTest.urlCarregada(web);
        // Saved right before the page-finished event, so the report read next is the session one.
        antes = recebido("MobileDadosAdd");
        // o WebView não carrega nada aqui: o teste avisa o fim da página de login, como ele avisaria
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        JsonObject navegacao = relatorio(antes).getAsJsonObject("navigationInfo");
        assertEquals(url, navegacao.get("Url").getAsString());
        assertEquals("567890", navegacao.getAsJsonObject("AccountInfo").get("Account").getAsString());
    }

    @Test
    public void segmentoDesligadoOuSemRespostaEContaDesconhecidaNaoParaAsOutras() throws Exception {
        // One slot per call: slot 0 for the EXCLUSIVE segment, slot 1 for a null segment.
        final String[] respostas = new String[2];
        new StatusService().isEndomarketingEnable(new Resposta(respostas, 0), ProjectEnum.EXCLUSIVE);
        new StatusService().isEndomarketingEnable(new Resposta(respostas, 1), null);
        // Checked right after the calls, so both callbacks must already have run; a slot still
        // null would print "null".
        assertEquals("[desligado, erro]", Arrays.toString(respostas));

        AccountInfo desconhecida = new AccountInfo();
        desconhecida.setAgency("9999");
        desconhecida.setAccount("11110");
        AccountInfo conhecida = new AccountInfo();
        conhecida.setAgency("1234");
        conhecida.setAccount("567890");
        Object antes = recebido("ChangePush/1234/567890");
        // The unknown account comes first in the list; the known one must still reach the server
        // after it.
        new PushNotificationService(app).acceptedPushNotification(true, Arrays.asList(desconhecida, conhecida));
        assertTrue(recebido("ChangePush/1234/567890") != antes);
        assertEquals("true", String.valueOf(recebido("ChangePush/1234/567890")));
    }

    /**
     * Records which StatusCallback method fired by writing its label into one fixed slot of a
     * shared array.
     */
    private static class Resposta implements StatusCallback {
        private final String[] respostas;
        private final int i;

        Resposta(String[] respostas, int i) {
            this.respostas = respostas;
            this.i = i;
        }

        @Override
        public void isEnable() {
            respostas[i] = "ligado";
        }

        @Override
        public void isDisable() {
            respostas[i] = "desligado";
        }

        @Override
        public void error() {
            respostas[i] = "erro";
        }
    }

    /**
     * O que o servidor substituto para onde o app aponta recebeu sob esta chave: o do listener do
     * surefire (fora do sandbox do Robolectric) ou um iniciado dentro dele.
     */
    public static Object recebido(String chave) throws Exception {
        // The system property names the server the app points at, and only the StandIn class whose
        // origin() matches it is used.
        String servidor = System.getProperty("integrador.servidor");
        // The test class loader is tried first, then the system class loader, which can see
        // classes outside the Robolectric sandbox.
        for (ClassLoader cl : new ClassLoader[] {TrackingTest.class.getClassLoader(), ClassLoader.getSystemClassLoader()}) {
            Class<?> standIn = Class.forName("server.StandIn", true, cl);
            if (servidor.equals(standIn.getMethod("origin").invoke(null))) {
                return standIn.getMethod("received", String.class).invoke(null, chave);
            }
        }
        // No loaded StandIn serves the configured server, so the test fails with the expected
        // server in the message.
        throw new AssertionError(servidor);
    }

    /** O próximo relatório que o servidor recebe depois de antes. */
    private static JsonObject relatorio(Object antes) throws Exception {
        // Up to 250 rounds of 20 ms. Idling the main looper in each round lets the app's posted
        // work send the report.
        for (int i = 0; i < 250 && recebido("MobileDadosAdd") == antes; i++) {
            Thread.sleep(20);
            idle();
        }
        return JsonParser.parseString(recebido("MobileDadosAdd").toString()).getAsJsonObject();
    }

    /**
     * Runs every task queued on the main looper, so UI-thread work happens before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Seeds an account with fingerprint login and a saved password, plus a security-key profile with a
 * saved PIN. It then opens settings from the menu and checks the version label, that the carrier
 * code persists, that notification toggles reach the broker, and the fingerprint-login list. In
 * that list, turning an item off asks for confirmation and clears its stored secret. esperaBroker
 * reads what the server recorded through reflection, using whichever class loader knows the server
 * for the broker URL. Here idle runs the pending main-looper tasks without advancing the clock.
 */
package br.com.elnoza.integrador.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.settings.activity.LoginDigitalActivity;
import br.com.elnoza.integrador.settings.fragment.SettingsFragment;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.broker.object.BrokerSettingsVO;
import br.com.quatelio.token.Perfil;
import unnamed.LightConfiguracao;

/** Ajustes (versão, código da operadora, notificações, login por digital por conta e por chave). */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    @Test
    public void ajustesGuardaCodigoNotificacoesEDigitalPorContaEChave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper dh = new DatabaseHelper(app);
        // uma conta com a senha guardada pelo login por digital, e uma chave com o PIN guardado
        Account conta = new Account();
        conta.setName("Conta salário");
        conta.setAgency("1234");
        conta.setAccount("56789");
        conta.setAccountDigit("0");
        conta.setOwnership(1);
        // Fingerprint login on, a unique id and a stored password together give the account that
        // the fingerprint screen lists.
        conta.setLoginDigital(1);
        conta.setFingerprintUniqueID("yes");
        conta.setPassword("4321");
        new AccountDAO(dh.getConnectionSource()).create(conta);
        // The profile gets a serial number, and savePIN stores PIN 2580 for it. The key row
        // checked later must hold a password from this.
        Perfil chave = new Perfil("Chave do celular");
        chave.configuracao = new LightConfiguracao();
        chave.configuracao.numSerie = 40123L;
        Pass.savePIN(app, "2580", chave);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.ajustes));
        View ajustes = mostrado(main).getView();
        // The version label must equal the installed package's versionName.
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) ajustes.findViewById(R.id.tvVersion)).getText().toString());

        // o código da operadora fica guardado ao sair da tela
        ((EditText) ajustes.findViewById(R.id.etCarrier)).setText("1034");
        // The carrier code is stored when the screen is left, so it reappears after going back and
        // reopening settings.
        main.onBackPressed();
        idle();
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.ajustes));
        ajustes = mostrado(main).getView();
        assertEquals("1034", ((EditText) ajustes.findViewById(R.id.etCarrier)).getText().toString());

        // desligar e religar as notificações avisa o broker
        assertTrue(AppSettings.getNotification(main));
        // ANDROID_ID forms part of the key under which the broker records this device's request.
        String aparelho = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Turning notifications off must send desabilitar "S", and turning them back on must send
        // "N".
        ajustes.findViewById(R.id.btNoNotification).performClick();
        assertEquals(false, AppSettings.getNotification(main));
        esperaBroker(aparelho, "S");
        ajustes.findViewById(R.id.btYesNotification).performClick();
        assertTrue(AppSettings.getNotification(main));
        esperaBroker(aparelho, "N");

        // com digital no aparelho e conta guardada, a tela de login por digital lista conta e chave
        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.ll_has_fingerprint).getVisibility());
        // The fingerprint section is visible, and tapping it starts LoginDigitalActivity, built
        // here from the captured intent.
        ajustes.findViewById(R.id.llConfig).performClick();
        Intent aberta = shadowOf(main).getNextStartedActivity();
        LoginDigitalActivity login = Robolectric.buildActivity(LoginDigitalActivity.class, aberta).setup().get();
        ListView lista = (ListView) login.findViewById(R.id.lvItens);
        ListAdapter itens = lista.getAdapter();
        // The list has four rows, with the account at position 1 and the key at position 3; rows 0
        // and 2 are not checked.
        assertEquals(4, itens.getCount());
        assertEquals("Conta salário", texto(lista, 1));
        assertEquals("Chave do celular", texto(lista, 3));

        // desligar pede confirmação e apaga a senha guardada; ligar volta a permitir
        botao(lista, 1, R.id.btNoNotificationSettingsLoginDigital).performClick();
        responde(Dialog.BUTTON_POSITIVE);
        Account guardada = new AccountDAO(dh.getConnectionSource()).queryForAll().get(0);
        assertEquals(Account.LOGIN_DIGITAL_DISABLED, guardada.getLoginDigital());
        assertNull(guardada.getPassword());
        botao(lista, 1, R.id.btYesNotificationSettingsLoginDigital).performClick();
        assertEquals(Account.LOGIN_DIGITAL_ENABLED, new AccountDAO(dh.getConnectionSource()).queryForAll().get(0).getLoginDigital());

        StatusSecurityKeyDAO chaves = new StatusSecurityKeyDAO(dh.getConnectionSource());
        assertNotNull(chaves.queryForAll().get(0).getPassword());
        // For the key, declining the confirmation keeps the password. Accepting sets the status to
        // 0 and clears the password, and re-enabling sets the status back to null.
        botao(lista, 3, R.id.btNoNotificationSettingsLoginDigital).performClick();
        responde(Dialog.BUTTON_NEGATIVE);
        assertNotNull(chaves.queryForAll().get(0).getPassword());
        botao(lista, 3, R.id.btNoNotificationSettingsLoginDigital).performClick();
        responde(Dialog.BUTTON_POSITIVE);
        StatusSecurityKey recusada = chaves.queryForAll().get(0);
        assertEquals(Integer.valueOf(0), recusada.getStatus());
        assertNull(recusada.getPassword());
        botao(lista, 3, R.id.btYesNotificationSettingsLoginDigital).performClick();
        assertNull(chaves.queryForAll().get(0).getStatus());
    }

    /**
     * Idles first so the menu transaction has run, then requires exactly SettingsFragment, not a
     * subclass.
     */
    private static Fragment mostrado(MainActivity main) {
        idle();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(SettingsFragment.class, f.getClass());
        return f;
    }

    /**
     * Inflates a fresh row with getView on a null convertView, so the text reflects the adapter's
     * current data.
     */
    private static String texto(ListView lista, int posicao) {
        View linha = lista.getAdapter().getView(posicao, null, lista);
        return ((TextView) linha.findViewById(R.id.tvNomeContaSettingsLoginDigital)).getText().toString();
    }

    /**
     * Returns a button from a freshly inflated row, so clicking it runs the adapter's handler for
     * that position.
     */
    private static View botao(ListView lista, int posicao, int id) {
        return lista.getAdapter().getView(posicao, null, lista).findViewById(id);
    }

    /** Espera o substituto do broker receber disableMessagesMarketing deste aparelho com o valor dado. */
    private static void esperaBroker(String aparelho, String desabilitar) throws Exception {
        // f.get returns the server's own map object, so repeated lookups see entries added after
        // this call.
        Map<?, ?> recebidos = recebidos(BrokerSettingsVO.URL_WEB_SERVICE);
        // The request body must contain this exact key and value pair, with its quotes.
        String esperado = "\"desabilitar\":\"" + desabilitar + "\"";
        // Polls up to 100 times at 50 ms and fails with the whole received map so the mismatch can
        // be seen.
        for (int i = 0; i < 100; i++) {
            Object p = recebidos.get("disableMessagesMarketing/" + aparelho);
            if (p != null && p.toString().contains(esperado)) return;
            Thread.sleep(50);
            idle();
        }
        throw new AssertionError("broker sem " + esperado + ": " + recebidos);
    }

    /**
     * O que recebeu o substituto do servidor para onde a URL vai: o do listener do surefire (fora do
     * sandbox do Robolectric) ou um iniciado dentro dele.
     */
    private static Map<?, ?> recebidos(String url) throws Exception {
        // Tries the test class loader first, then the system loader, and uses the first whose
        // origin() is non-null and a prefix of the URL. forName with true runs the class's static
        // initialisation. If neither loader matches, the test fails with the URL.
        for (ClassLoader cl : new ClassLoader[] {AjustesTest.class.getClassLoader(), ClassLoader.getSystemClassLoader()}) {
            Object origem = Class.forName("server.StandIn", true, cl).getMethod("origin").invoke(null);
            if (origem != null && url.startsWith(origem.toString())) {
                Field f = Class.forName("server.Services", true, cl).getDeclaredField("RECEIVED");
                f.setAccessible(true);
                return (Map<?, ?>) f.get(null);
            }
        }
        throw new AssertionError(url);
    }

    /** Toca um botão do último diálogo (o clique chega pelo looper). */
    private static void responde(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        // The click's effect is delivered through the looper, so idle runs it before the caller
        // reads the database.
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the clock forward, unlike the 100 ms
        // advance used in the other test classes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

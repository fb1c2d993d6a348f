/*
 * Exercises the marketing push flow against the StandIn server. @Before turns on Wi-Fi and keeps
 * the application and the notification manager in fields. The first test runs the registration
 * service that the main activity queues, waits for the token in default preferences, and checks
 * what the server received. It then delivers a push whose text was cut short, opens the tap intent
 * in the backgrounded activity, and expects the full message in a dialog. The second test covers a
 * key the server rejects and a text short enough that no fetch is needed. push builds the
 * delivery, and esperaMensagem polls for the message dialog.
 */
package br.com.elnoza.integrador.utils.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.GCMIntentService;
import br.com.elnoza.integrador.service.RegistrationIntentService;
import br.com.elnoza.tracking.TrackingTest;

/**
 * O aparelho se registra no broker, um push de marketing vira notificação, e o toque nela leva
 * à Home, que busca a mensagem inteira no servidor indicado pelo push e a mostra num diálogo.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketingPushTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void aparelho() {
        app = RuntimeEnvironment.getApplication();
        TrackingTest.wifi(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registroPushNotificacaoEMensagemNaHome() throws Exception {
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the main activity queues the registration service, and this call takes that
        // intent off the queue.
        Intent registro = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registro.getComponent().getClassName());
        // The intent service is built and its handleIntent is run directly on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, registro).create().handleIntent();
        String token = RegistrationIntentService.getToken();
        String guardado = app.getString(R.string.google_token);
        // Polls up to 250 times 20 ms, about 5 seconds, until the saved token equals the one the
        // service produced.
        for (int i = 0; i < 250 && !token.equals(prefs().getString(guardado, null)); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(token, prefs().getString(guardado, null));
        String aparelho = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // recebido returns what the StandIn server recorded for this path, which is keyed by the
        // device's ANDROID_ID.
        JsonObject registrado = JsonParser.parseString(TrackingTest.recebido("registerMarketing/" + aparelho).toString()).getAsJsonObject();
        assertEquals(token, registrado.get("token").getAsString());
        assertEquals("G", registrado.get("plataforma").getAsString());
        assertEquals("VAREJO", registrado.get("tipoAplicativo").getAsString());

        // The activity is paused and stopped so that the push arrives while it is in the
        // background.
        tela.pause().stop();
        // The text is 50 characters plus "...". The full message the server returns is 55
        // characters ("...banking."), which is why a dialog is expected later.
        Notification n = push("Novo limite pré-aprovado: consulte no internet ban...", "d4e5f6", "9002");
        assertEquals("Novo limite pré-aprovado: consulte no internet ban...", shadowOf(n).getContentText());
        // getSavedIntent unwraps the intent held inside the notification's PendingIntent.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(toque.hasExtra(GCMIntentService.GO_HOME));

        // newIntent comes before restart so the activity has the tap's extras by the time it
        // resumes.
        tela.newIntent(toque).restart().start().resume();
        Dialog mensagem = esperaMensagem();
        assertNotNull(mensagem);
        assertEquals("Novo limite pré-aprovado: consulte no internet banking.",
                ((TextView) mensagem.findViewById(android.R.id.message)).getText().toString());
        // mostrada, a mensagem sai da barra de notificações e não volta a ser buscada
        assertNull(shadowOf(nm).getNotification(app.getPackageName(), GCMIntentService.NOTIFICATION));
        assertFalse(prefs().contains("idMensagem"));
    }

    @Test
    public void chaveErradaNaoMostraNadaEMensagemCurtaSoLimpaOPush() throws Exception {
        // With a token already saved, this test does not run the registration service.
        prefs().edit().putString(app.getString(R.string.google_token), "registrado").commit();
        // a chave não confere com a mensagem: o broker responde erro e nada muda
        push("Sua fatura de cartão já está disponível no app.", "errada", "9001");
        ActivityController<MainActivity> tela = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(esperaMensagem());
        // After the rejected fetch, the stored key is still "errada".
        assertEquals("errada", prefs().getString("chave", null));

        // até 50 letras o texto já coube na notificação: a volta à Home só limpa o push, sem diálogo
        tela.pause().stop();
        // This text is 47 characters, within 50, so returning to home is expected to clear the
        // stored push without asking for the full message.
        push("Sua fatura de cartão já está disponível no app.", "a1b2c3", "9001");
        tela.restart().start().resume();
        // Polls up to about 5 seconds until the key is removed from default preferences.
        for (int i = 0; i < 250 && prefs().contains("chave"); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(prefs().contains("chave"));
        assertNull(esperaMensagem());
        // Unlike the first test, the notification stays in the bar here.
        assertNotNull(shadowOf(nm).getNotification(app.getPackageName(), GCMIntentService.NOTIFICATION));
    }

    /** O Play services entrega um push de marketing que aponta para o servidor substituto. */
    private Notification push(String texto, String chave, String id) {
        // The integrador.servidor system property gives the server URL, whose host and port are
        // sent as separate string extras.
        URI servidor = URI.create(System.getProperty("integrador.servidor"));
        // The extras mimic a GCM delivery; "from" carries the push project number from resources.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", app.getString(R.string.push_project_number))
                .putExtra("msg", texto)
                .putExtra("servidor", servidor.getHost())
                .putExtra("porta", String.valueOf(servidor.getPort()))
                .putExtra("chave", chave)
                .putExtra("idMensagem", id);
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        // Returns the notification posted under the package-name tag and NOTIFICATION id, or null
        // if there is none.
        return shadowOf(nm).getNotification(app.getPackageName(), GCMIntentService.NOTIFICATION);
    }

    /** O diálogo com a mensagem (não o de espera), se aparecer em até 3 s. */
    private static Dialog esperaMensagem() throws InterruptedException {
        // 150 rounds of 20 ms, about 3 seconds. A ProgressDialog is skipped because it is the
        // waiting dialog and not the message.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(20);
            idle();
            Dialog ultimo = ShadowDialog.getLatestDialog();
            if (ultimo != null && ultimo.isShowing() && !(ultimo instanceof ProgressDialog)) {
                return ultimo;
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        // The default preferences file holds both the push token and the push fields chave and
        // idMensagem.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

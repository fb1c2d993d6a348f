/*
 * Tests the manager video call flow against the StandIn server. A push opens the ringing dialog,
 * and answering it starts the call activity, which connects through the SDK, sends an INVITE,
 * shows both streams, and sends a BYE on hang-up. A push without the microphone permission starts
 * nothing, and an unanswered call finishes and becomes a missed-call notification. A server that
 * drops every connection leads to ten attempts and an alert. The session page's checkHTML offer
 * registers the device, after which the video menu item is shown. espera polls while advancing the
 * looper clock.
 */
package br.com.elnoza.integrador.videocall;

import static br.com.elnoza.integrador.ui.banners.BannerControllerTest.esperar;
import static br.com.elnoza.tracking.TrackingTest.recebido;
import static br.com.elnoza.tracking.TrackingTest.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.WebFragmentTest;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.service.GCMIntentService;
import br.com.elnoza.integrador.service.RegistrationIntentService;
import br.com.elnoza.integrador.utils.Servidor;

/** Do push do gerente à chamada de vídeo pelo SDK, contra o substituto do servidor. */
@RunWith(RobolectricTestRunner.class)
public class VideoAtendimentoTest {

    @Test
    public void pushAbreAChamadaQueConectaAoGerenteEEncerra() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // o toque (res/raw) toca no aparelho; o MediaPlayer do Robolectric só precisa saber a duração
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        wifi(app); // na rede padrão do Robolectric (EDGE, 2G) a tela só avisa
        // o push chega pelo Play services: RECEIVE no serviço, com o remetente em "from"
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789")
                .putExtra("manageQuaroroUser", "gerente.0001")
                .putExtra("message", "Você tem uma chamada do seu gerente Ana Souza.");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        Intent tela = shadowOf(app).getNextStartedActivity();
        // The push service starts the ringing dialog as a new activity.
        assertEquals(VideoCallDialog.class.getName(), tela.getComponent().getClassName());

        ActivityController<VideoCallDialog> tocando = Robolectric.buildActivity(VideoCallDialog.class, tela).setup();
        VideoCallDialog dialogo = tocando.get();
        // The label is "Gerente: " followed by the name taken from the push message.
        assertEquals("Gerente: Ana Souza", ((TextView) dialogo.findViewById(R.id.dialog_videoatendimento_text)).getText().toString());
        dialogo.findViewById(R.id.btAtender).performClick();
        // Answering starts the call activity with the intent read here.
        Intent chamada = shadowOf(dialogo).getNextStartedActivity();
        assertEquals(VideoCall.class.getName(), chamada.getComponent().getClassName());
        // a tela de chamada atendida fecha e devolve o bloqueio de tela
        tocando.pause().stop().destroy();
        // Destroying the dialog must leave its keyguard lock re-enabled.
        assertTrue(shadowOf(dialogo.mKeyguardLock).isEnabled());

        VideoCall video = Robolectric.buildActivity(VideoCall.class, chamada).setup().get();
        View desligar = video.findViewById(R.id.videoatendimento_hangup);
        // Polls with the looper clock advancing until the hang-up button shows, and then checks
        // what the server received.
        espera(() -> desligar.getVisibility() == View.VISIBLE);
        // o INVITE levou ao gerente a oferta SDP com vídeo; as duas views mostram os fluxos da sessão
        assertTrue(recebido("INVITE/gerente.0001").toString().contains("m=video"));
        assertNotNull(((WebrtcVideoView) video.findViewById(R.id.videoatendimento_video)).getStream());
        assertNotNull(((WebrtcVideoView) video.findViewById(R.id.videoatendimento_video_out)).getStream());

        desligar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera(() -> recebido("BYE/gerente.0001") != null);
        assertNotNull(recebido("BYE/gerente.0001"));
        assertTrue(video.isFinishing());
        // o SDK termina de se desligar antes do próximo teste: a sua limpeza fecha os websockets de todos
        espera(() -> {
            // The SDK list is read under its own lock. The test waits until it is empty so no live
            // SDK instance reaches the next test.
            synchronized (Util.QUARORO_SDKS) {
                return Util.QUARORO_SDKS.isEmpty();
            }
        });
    }

    @Test
    public void pushSemMicrofoneNaoTocaEChamadaNaoAtendidaViraPerdida() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("manageQuaroroUser", "gerente.0001").putExtra("message", "Chamada do gerente Ana Souza.");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        // Without RECORD_AUDIO the push starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the same push again with start id 2, now that the microphone permission is
        // granted.
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 2);
        VideoCallDialog dialogo = Robolectric.buildActivity(VideoCallDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Sixteen seconds of looper time let the ringing run out without an answer.
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.SECONDS);
        assertTrue(dialogo.isFinishing());
        // The missed-call notification is read by its id, 8520.
        Notification perdida = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8520);
        assertEquals(app.getString(R.string.videocall_chamada_perdida), perdida.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chamada do gerente Ana Souza.", perdida.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void entradaRecusadaTentaDezVezesEAvisa() throws Exception {
        // um servidor de entrada (a porta seguinte à da origem) que desliga cada conexão antes do bootstrap
        ServerSocket entrada = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        AtomicInteger tentativas = new AtomicInteger();
        // Accepts connections one after another, counting each and closing it at once. The loop
        // ends when the finally block closes the socket, which makes accept throw.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = entrada.accept();
                    tentativas.incrementAndGet();
                    s.close();
                }
            } catch (IOException e) {
                // fechado no fim do teste
            }
        });
        // A daemon thread cannot keep the JVM alive while blocked in accept.
        t.setDaemon(true);
        t.start();
        String origem = System.getProperty(Servidor.PROPRIEDADE);
        System.setProperty(Servidor.PROPRIEDADE, "http://127.0.0.1:" + (entrada.getLocalPort() - 1));
        try {
            VideoCall video = Robolectric.buildActivity(VideoCall.class).setup().get();
            espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            // Exactly ten connections must have been tried before the alert.
            assertEquals(10, tentativas.get());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(video.isFinishing());
        } finally {
            System.setProperty(Servidor.PROPRIEDADE, origem);
            entrada.close();
        }
    }

    @Test
    public void ofertaNaSessaoCadastraOAparelhoEMostraOItemDoMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Two camera entries, ids 0 and 1, are registered so camera lookups find both.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        wifi(app);
        // a MainActivity inicia o registro do push, que guarda o token; o item do vídeo ainda não aparece
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent registro = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registro.getComponent().getClassName());
        // Running the registration service stores the push token that the device registration
        // sends later.
        Robolectric.buildIntentService(RegistrationIntentService.class, registro).create().handleIntent();
        // The video menu item stays hidden until the device is registered.
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.video_atendimento).isVisible());
        Account conta = WebFragmentTest.guardaConta("1234", "56789", "0");
        TransactionActivity sessao = Robolectric.buildActivity(TransactionActivity.class,
                new Intent(app, TransactionActivity.class).putExtra(Account.class.toString(), conta)).setup().get();
        WebView web = (WebView) sessao.findViewById(R.id.wvMobile);
        // urlCarregada returns the login URL the session WebView loaded.
        String login = WebFragmentTest.urlCarregada(web);
        // a página inicial da sessão ("Olá, ...") chama checkHTML: a agência e conta valem para o videoatendimento
        Object js = shadowOf(web).getJavascriptInterface("jsinterface");
        // getMethod finds only public methods, and setAccessible is still needed when the
        // interface object's class is not public.
        Method checkHTML = js.getClass().getMethod("checkHTML", String.class, String.class);
        checkHTML.setAccessible(true);
        // The second argument is the login URL with Login.do changed to Menu.do, which is the page
        // shown after login.
        checkHTML.invoke(js, "<p>Olá, Maria</p>", login.replace("Login.do", "Menu.do"));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog checkHTML opened asks for a device name.
        android.app.Dialog oferta = ShadowDialog.getLatestDialog();
        ((EditText) oferta.findViewById(R.id.ed_name_device)).setText("Meu celular");
        ((AlertDialog) oferta).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // o OK não espera a resposta na thread da tela
        assertTrue(oferta.isShowing());
        esperar(() -> "Dispositivo cadastrado com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // o cadastro levou o apelido e o token de push que o RegistrationIntentService guardou
        String cadastro = recebido("CadastrarDispositivo/1234/567890").toString();
        // The body is the failure message. An empty token is rejected, so the HashToken check
        // cannot pass on an empty string.
        assertTrue(cadastro, cadastro.contains("\"NomeDispositivo\":\"Meu celular\"")
                && cadastro.contains("\"HashToken\":\"" + RegistrationIntentService.getToken() + "\"")
                && !RegistrationIntentService.getToken().isEmpty());

        // A new main activity is built so that its setup reads the registration and shows the
        // item.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.video_atendimento);
        assertTrue(item.isVisible());
        main.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the item opens a dialog whose message is the scheduling text.
        assertEquals(app.getString(R.string.video_atendimento_text_agendar),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static void espera(Callable<Boolean> feito) throws Exception {
        // Up to 500 rounds of 20 ms of both real and looper time, about 10 seconds. It returns
        // without failing, so callers assert on their own.
        for (int i = 0; i < 500 && !feito.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }
}

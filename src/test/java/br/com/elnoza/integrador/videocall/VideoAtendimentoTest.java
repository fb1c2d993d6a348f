package br.com.elnoza.integrador.videocall;

import static br.com.elnoza.tracking.TrackingTest.recebido;
import static org.junit.Assert.assertEquals;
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
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.GCMIntentService;
import br.com.elnoza.integrador.utils.Servidor;

/** J13: do push do gerente à chamada de vídeo pelo SDK, contra o substituto do servidor. */
@RunWith(RobolectricTestRunner.class)
public class VideoAtendimentoTest {

    @Test
    public void pushAbreAChamadaQueConectaAoGerenteEEncerra() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // o toque (res/raw) toca no aparelho; o MediaPlayer do Robolectric só precisa saber a duração
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // a rede padrão do Robolectric é móvel EDGE (2G), onde a tela só avisa; aqui o aparelho está no Wi-Fi
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // o push chega pelo Play services: RECEIVE no serviço, com o remetente em "from"
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789")
                .putExtra("manageQuaroroUser", "gerente.0001")
                .putExtra("message", "Você tem uma chamada do seu gerente Ana Souza.");
        Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
        Intent tela = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoCallDialog.class.getName(), tela.getComponent().getClassName());

        VideoCallDialog dialogo = Robolectric.buildActivity(VideoCallDialog.class, tela).setup().get();
        assertEquals("Gerente: Ana Souza", ((TextView) dialogo.findViewById(R.id.dialog_videoatendimento_text)).getText().toString());
        dialogo.findViewById(R.id.btAtender).performClick();
        Intent chamada = shadowOf(dialogo).getNextStartedActivity();
        assertEquals(VideoCall.class.getName(), chamada.getComponent().getClassName());

        VideoCall video = Robolectric.buildActivity(VideoCall.class, chamada).setup().get();
        View desligar = video.findViewById(R.id.videoatendimento_hangup);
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
    }

    @Test
    public void entradaRecusadaTentaDezVezesEAvisa() throws Exception {
        // um servidor de entrada (a porta seguinte à da origem) que desliga cada conexão antes do bootstrap
        ServerSocket entrada = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        AtomicInteger tentativas = new AtomicInteger();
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
        t.setDaemon(true);
        t.start();
        String origem = System.getProperty(Servidor.PROPRIEDADE);
        System.setProperty(Servidor.PROPRIEDADE, "http://127.0.0.1:" + (entrada.getLocalPort() - 1));
        try {
            VideoCall video = Robolectric.buildActivity(VideoCall.class).setup().get();
            espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(10, tentativas.get());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(video.isFinishing());
        } finally {
            System.setProperty(Servidor.PROPRIEDADE, origem);
            entrada.close();
        }
    }

    private static void espera(Callable<Boolean> feito) throws Exception {
        for (int i = 0; i < 500 && !feito.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }
}

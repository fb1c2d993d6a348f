/*
 * Drives the splash activity under Robolectric and checks where the app goes after it. Each test
 * first grants permissions through permiteTudo, then builds the splash. The first test follows the
 * launcher intent to the main activity and its home fragment. The second points the newsletter
 * host setting at a local HTTP server that answers 404 with no body, and checks that opening still
 * reaches the main activity. The third tags the build with test-keys and removes the active
 * network, so the root check applies and the splash stops on an alert without starting any
 * activity.
 */
package br.com.elnoza.integrador.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.ChaveDeSegurancaTest;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.utils.Settings;
import br.com.elnoza.tracking.TrackingTest;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void doLauncherAteAHomeNaMainActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        permiteTudo(app);
        // The splash is built with the intent the package manager returns for this package's
        // launcher, which reproduces a start from the home screen with the same action and
        // categories.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup();

        // The ChaveDeSegurancaTest helper returns the intent the splash started next; it must
        // exist and name the main activity.
        Intent next = ChaveDeSegurancaTest.proxima(splash.get());
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Fragment transactions posted during setup run only when the main looper is idled, so the
        // container is read after this line.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(HomeFragment.class, shown.getClass());
    }

    @Test
    public void parametroDeRootSemCorpoSegueParaAMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        permiteTudo(app);
        TrackingTest.wifi(app);
        // o arquivo do parâmetro responde 404, sem corpo: vale a verificação de root, e a abertura segue
        HttpServer semArquivo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        semArquivo.createContext("/", ex -> {
            // A response length of -1 tells HttpServer to send no body at all, so the 404 arrives
            // with nothing to parse.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        semArquivo.start();
        String host = Settings.HOST_NEWSLETTER_BRADESCO;
        // The host setting is a static field, so the finally block must put the old value back or
        // later tests would call a stopped server.
        Settings.HOST_NEWSLETTER_BRADESCO = "http://127.0.0.1:" + semArquivo.getAddress().getPort() + "/";
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            Intent next = ChaveDeSegurancaTest.proxima(splash);
            assertNotNull(next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            Settings.HOST_NEWSLETTER_BRADESCO = host;
            // stop(0) closes the server at once, without waiting for open exchanges.
            semArquivo.stop(0);
        }
    }

    @Test
    public void aparelhoComRootParaNoAlerta() {
        Application app = RuntimeEnvironment.getApplication();
        permiteTudo(app);
        // RootUtilTest shows that a build tagged test-keys counts as rooted, even with
        // release-keys also listed.
        ShadowBuild.setTags("release-keys,test-keys");
        // sem conexão o parâmetro do servidor não chega e a verificação de root vale
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advancing the main looper clock by three seconds runs everything the splash posted with
        // a delay up to that time, so the alert is already up when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        Dialog alerta = ShadowDialog.getLatestDialog();
        assertTrue(alerta.isShowing());
        // A null next intent means the splash started no activity at all.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** O usuário aceitou todas as permissões que a abertura pede. */
    private static void permiteTudo(Application app) {
        // Grants eight permissions on the shadow application, so permission checks made during the
        // splash find each one already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
    }
}

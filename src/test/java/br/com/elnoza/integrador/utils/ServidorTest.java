/*
 * Checks two network reads against the StandIn server. The first calls the application's private
 * start-up settings fetch and polls a private preferences file until the fetched settings are
 * stored there. It then compares every key of the server's urls.json with the same field of the
 * settings object the application now holds. The second calls the root validation service and
 * expects its callback to report true. Both poll the main looper, because their responses are
 * delivered there from background work.
 */
package br.com.elnoza.integrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.retrofit.responses.RetrofitResponseCallback;
import br.com.elnoza.integrador.retrofit.responses.ValidaRootResponse;
import br.com.elnoza.integrador.retrofit.services.ValidaRootRetrofitService;
import br.com.elnoza.tracking.TrackingTest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import server.StandIn;

/**
 * Com o servidor substituto no ar e a configuração integrador.servidor ligada, o app busca no
 * substituto o urls.json (HEAD e GET de Settings.URL_CONFIG, ao iniciar) e o sinalizador de root.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    private static String dados(String nome) throws Exception {
        // Reads a file from the StandIn data directory as UTF-8 text.
        return new String(Files.readAllBytes(StandIn.data(nome).toPath()), StandardCharsets.UTF_8);
    }

    private static void espera(Object[] ate) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds, until slot 0 is filled. It
        // never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 1000 && ate[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void oInicioTrocaAsUrlsPelasDoUrlsJsonDoSubstituto() throws Exception {
        Context app = IntegradorApplication.getContext();
        // num aparelho em Wi-Fi o app busca as configurações ao iniciar (getSettingHeader)
        TrackingTest.wifi(RuntimeEnvironment.getApplication());
        // getSettingHeader is private, so it is reached through reflection with setAccessible;
        // invoke(null) works because the method is static.
        Method inicio = IntegradorApplication.class.getDeclaredMethod("getSettingHeader");
        inicio.setAccessible(true);
        inicio.invoke(null);
        // Class.toString() returns "class " plus the full name, so the file name starts with
        // "CLASS BR.COM.ELNOZA.INTEGRADOR.UTILS.SETTINGS_" followed by the app_name_id string. The
        // stored value's key is the same text without upper-casing.
        SharedPreferences prefs = app.getSharedPreferences(Settings.class.toString().toUpperCase() + "_"
                + app.getString(R.string.app_name_id), Context.MODE_PRIVATE);
        Object[] guardado = new Object[1];
        for (int i = 0; i < 1000 && guardado[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            guardado[0] = prefs.getString(Settings.class.toString(), null);
        }
        assertNotNull(guardado[0]);

        // Gson turns the loaded settings object into a JSON tree, so its fields can be looked up
        // by the same names as the urls.json keys.
        JsonObject lidas = new Gson().toJsonTree(IntegradorApplication.getSettings()).getAsJsonObject();
        // o urls.json do substituto que o app buscou (o de Settings.URL_CONFIG), com a sua origem
        JsonObject dados = JsonParser.parseString(dados("www/static_files/Newsletter/mobile/Pf/Configuracao/urls.json")
                .replace("{origem}", new URL(Settings.URL_CONFIG).toString().replace(new URL(Settings.URL_CONFIG).getPath(), "")))
                .getAsJsonObject();
        for (Map.Entry<String, JsonElement> url : dados.entrySet()) {
            // Only keys present in the file are compared, and each key is the failure message;
            // extra fields in the settings object are not checked.
            assertEquals(url.getKey(), url.getValue(), lidas.get(url.getKey()));
        }
    }

    @Test
    public void sinalizadorDeRootVemDosDadosDoSubstituto() throws Exception {
        // A one-element array lets the anonymous callback publish its result to the test thread,
        // because captured locals must be effectively final.
        final Object[] root = new Object[1];
        new ValidaRootRetrofitService().getValidaRoot(new RetrofitResponseCallback<ValidaRootResponse>() {
            @Override
            public void onResponse(ValidaRootResponse response) {
                root[0] = response.getRoot();
            }
        });
        // espera returns quietly on timeout, and a missing answer then fails the assertion below
        // as null instead of TRUE.
        espera(root);
        // varejo lê o arquivo classic, que mantém a verificação de root
        assertEquals(Boolean.TRUE, root[0]);
    }
}

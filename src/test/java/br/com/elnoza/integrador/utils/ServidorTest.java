package br.com.elnoza.integrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.network.request.HeaderRequest;
import br.com.elnoza.integrador.retrofit.interfaces.IValidaRootRetrofitService;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import server.StandIn;

/**
 * Com o servidor substituto no ar e a configuração integrador.servidor ligada, o app busca o
 * urls.json (HEAD e GET, como IntegradorApplication faz com Settings.URL_CONFIG) e o sinalizador de
 * root (como ValidaRootRetrofitService) no substituto.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

    // Os mesmos endereços de Settings.URL_CONFIG e Settings.HOST_NEWSLETTER_BRADESCO.
    private static final String URL_CONFIG = "https://newsletter.bank.example/static_files/Newsletter/mobile/Pf/Configuracao/urls.json";
    private static final String HOST_NEWSLETTER = "http://www.newsletter.bank.example";

    private final Object[] resposta = new Object[1];

    private <T> T busca(Request<T> request) throws Exception {
        NetworkManager.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        long fim = System.currentTimeMillis() + 10000;
        while (resposta[0] == null && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked")
        T t = (T) resposta[0];
        return t;
    }

    private <T> NetworkListener<T> ouvinte() {
        return new NetworkListener<T>() {
            @Override
            public void onResponse(T r) {
                resposta[0] = r;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                resposta[0] = error;
            }
        };
    }

    @Test
    public void buscaUrlsJsonNoSubstituto() throws Exception {
        String origem = StandIn.start();
        assertEquals(origem + "/static_files/Newsletter/mobile/Pf/Configuracao/urls.json", Servidor.url(URL_CONFIG));

        Map<String, String> cabecalhos = busca(new HeaderRequest(Servidor.url(URL_CONFIG), this.<Map<String, String>>ouvinte()));
        assertNotNull(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(cabecalhos.get("Last-Modified")));

        resposta[0] = null;
        JsonObject urls = busca(new GsonRequest<>(Servidor.url(URL_CONFIG), JsonObject.class, this.<JsonObject>ouvinte()));
        JsonObject dados = StandIn.json("www/static_files/Newsletter/mobile/Pf/Configuracao/urls.json").getAsJsonObject();
        assertEquals(dados, urls);
        assertEquals(origem + "/mobilev2/android/Login.do", urls.get("urlConta").getAsString());
    }

    @Test
    public void sinalizadorDeRootVemDosDadosDoSubstituto() throws Exception {
        StandIn.start();
        IValidaRootRetrofitService servico = new Retrofit.Builder().baseUrl(Servidor.url(HOST_NEWSLETTER))
                .addConverterFactory(GsonConverterFactory.create()).build().create(IValidaRootRetrofitService.class);
        JsonObject root = StandIn.json("root.json").getAsJsonObject();
        assertEquals((Boolean) root.get("classic").getAsBoolean(), servico.getParamRootCheckClassic().execute().body().getRoot());
        assertEquals((Boolean) root.get("private").getAsBoolean(), servico.getParamRootCheckPrivate().execute().body().getRoot());
    }

    @Test
    public void semConfiguracaoAsUrlsFicamComoEstao() {
        String antes = System.getProperty(Servidor.PROPRIEDADE);
        try {
            System.clearProperty(Servidor.PROPRIEDADE);
            assertEquals(URL_CONFIG, Servidor.url(URL_CONFIG));
            System.setProperty(Servidor.PROPRIEDADE, "http://127.0.0.1:8080");
            assertEquals("http://127.0.0.1:8080", Servidor.url(HOST_NEWSLETTER));
            assertEquals("ws://127.0.0.1:8081", Servidor.url("sdk.quaroro.com"));
            assertEquals("http://127.0.0.1:8080/webserviceteste/WebService1.asmx",
                    Servidor.url("http://203.0.113.10/webserviceteste/WebService1.asmx"));
        } finally {
            if (antes == null) {
                System.clearProperty(Servidor.PROPRIEDADE);
            } else {
                System.setProperty(Servidor.PROPRIEDADE, antes);
            }
        }
    }
}

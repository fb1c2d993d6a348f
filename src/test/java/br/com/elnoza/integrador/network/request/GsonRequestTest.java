/*
 * Exercises GsonRequest directly, without a request queue. The header map given to the constructor
 * must come back from getHeaders. parseNetworkResponse must turn a JSON body into InfosBoleto, or,
 * for a body that is not JSON, into a failed response carrying ParseError.
 */
package br.com.elnoza.integrador.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.partners.InfosBoleto;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** GsonRequest: cabeçalhos dados, JSON convertido na classe pedida, JSON inválido vira ParseError. */
@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {

    /**
     * A no-op listener, because the test only calls parseNetworkResponse and never expects a
     * delivery.
     */
    private final NetworkListener<InfosBoleto> listener = new NetworkListener<InfosBoleto>() {
        @Override
        public void onResponse(InfosBoleto response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    };

    @Test
    public void enviaCabecalhosEConverteOJson() throws Exception {
        GsonRequest<InfosBoleto> request = new GsonRequest<>("http://localhost/b", InfosBoleto.class,
                Collections.singletonMap("Origin", "AndroidClientGCM"), listener);
        assertEquals("AndroidClientGCM", request.getHeaders().get("Origin"));

        Response<InfosBoleto> ok = request.parseNetworkResponse(resposta("{\"boleto\":\"23790123\"}"));
        assertTrue(ok.isSuccess());
        assertEquals("23790123", ok.result.getBoleto());

        // "<html>" is not valid JSON, so the request must return a failed Response rather than
        // throw.
        Response<InfosBoleto> erro = request.parseNetworkResponse(resposta("<html>"));
        assertFalse(erro.isSuccess());
        assertTrue(erro.error instanceof ParseError);
    }

    /**
     * Builds a status 200 response whose Content-Type declares UTF-8, matching how the body bytes
     * are encoded.
     */
    private static NetworkResponse resposta(String corpo) {
        return new NetworkResponse(200, corpo.getBytes(StandardCharsets.UTF_8),
                Collections.singletonMap("Content-Type", "application/json; charset=utf-8"), false);
    }
}

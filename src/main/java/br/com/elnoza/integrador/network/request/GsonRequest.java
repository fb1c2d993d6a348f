/*
 * Sends a GET with optional headers and decodes the body with the charset named in the response
 * headers, or UTF-8 when none is named. Gson then turns it into an instance of clazz on Volley's
 * worker thread. A success reaches listener.onResponse on the delivery thread. The same listener
 * is also handed to Request as the error listener.
 */
package br.com.elnoza.integrador.network.request;

import br.com.elnoza.integrador.network.listener.NetworkListener;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;

/**
 * GET cujo corpo JSON é convertido com Gson na classe pedida; o mesmo listener recebe o
 * resultado e os erros do Volley.
 */
public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final NetworkListener<T> listener;

    public GsonRequest(String url, Class<T> clazz, NetworkListener<T> listener) {
        // With no headers given, getHeaders returns an empty map.
        this(url, clazz, null, listener);
    }

    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, NetworkListener<T> listener) {
        super(Method.GET, url, listener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // parseCacheHeaders lets Volley's cache follow the server's caching headers. An empty
            // body makes fromJson return null, and that null is delivered as a success.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An unknown charset or malformed JSON becomes a ParseError, which Volley sends to the
            // error listener instead of throwing.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // O encerramento de sessão (WebFragment.encerra) não passa listener.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}

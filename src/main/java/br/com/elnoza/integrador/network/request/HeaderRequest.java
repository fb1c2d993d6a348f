/*
 * A Volley HEAD request whose result is the response header map, which lets callers read metadata
 * such as Last-Modified without fetching the body. The listener passed in also becomes the error
 * listener through the superclass constructor. Delivery hands the headers to it unchanged.
 */
package br.com.elnoza.integrador.network.request;

import android.util.Log;

import br.com.elnoza.integrador.network.listener.NetworkListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class HeaderRequest extends Request<Map<String, String>> {

    private static final String TAG = HeaderRequest.class.getSimpleName();
    private final Response.Listener<Map<String, String>> listener;

    public HeaderRequest(String url, NetworkListener<Map<String, String>> listener) {
        super(Method.HEAD, url, listener);
        this.listener = listener;
    }

    @Override
    protected Response<Map<String, String>> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, "HeaderRequest ParseNetworkResponse");
        // The cache entry is built from the response's own headers by HttpHeaderParser.
        return Response.success(response.headers, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Map<String, String> response) {
        Log.d(TAG, "HeaderRequest DeliverResponse");
        listener.onResponse(response);
    }
}

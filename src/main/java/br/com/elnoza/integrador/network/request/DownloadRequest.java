/*
 * A Volley GET request that writes the raw response body to a given file path and reports that
 * path to its listener. Parsing runs on Volley's worker thread, where the bytes are written and
 * the headers are kept in responseHeaders. Delivery then passes the path, or "" when the file
 * could not be opened or written, to the listener. The same listener is given to Request as the
 * error listener.
 */
package br.com.elnoza.integrador.network.request;

import android.text.TextUtils;
import android.util.Log;

import br.com.elnoza.integrador.network.listener.NetworkListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class DownloadRequest extends Request<String> {

    /**
     * Filled in during parsing, so it stays null until a response has been received.
     */
    public Map<String, String> responseHeaders;
    private static final String TAG = DownloadRequest.class.getSimpleName();
    private final Response.Listener<String> listener;
    private String mDownloadPath;

    public DownloadRequest(String url, String download_path, NetworkListener<String> listener) {
        super(Method.GET, url, listener);
        Log.d(TAG, "Download Request");
        this.listener = listener;
        mDownloadPath = download_path;
        // Responses are kept out of Volley's cache, so each request reaches the network and
        // rewrites the file.
        setShouldCache(false);
    }

    @Override
    protected void deliverResponse(String response) {
        Log.d(TAG, "Download DeliverResponse");
        listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        this.responseHeaders = response.headers;
        try {
            // Any existing file at the path is overwritten. A missing parent directory causes
            // FileNotFoundException, which leaves parsed null.
            FileOutputStream fileOuputStream = new FileOutputStream(mDownloadPath);
            try {
                fileOuputStream.write(response.data);
            } finally {
                fileOuputStream.close();
            }
            // The path is set only after the write and close both succeed.
            parsed = mDownloadPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed write is still delivered as a success, with "" in place of the path.
        return Response.success(TextUtils.isEmpty(parsed) ? "" : parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}

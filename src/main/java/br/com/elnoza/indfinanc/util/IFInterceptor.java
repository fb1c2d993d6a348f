/*
 * Logs the URL of every outgoing OkHttp request and, only when DEBUG logging is enabled for the
 * tag, the whole response body as UTF-8 text, then returns the response it got.
 */
package br.com.elnoza.indfinanc.util;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class IFInterceptor implements Interceptor {
    private static final Charset UTF8   = Charset.forName("UTF-8");
    
    @SuppressLint("LongLogTag")
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request requestOrig = chain.request();
        //  criação do request
        Request.Builder requestBuilder = requestOrig.newBuilder();
              
        // The builder is a copy of the original and nothing is changed on it, so the new request
        // has the same URL, headers and body as the original.
        Request requestNew = requestBuilder.build();
        
        Log.d("br.com.elnoza.indfinanc", "call ==> " + requestNew.url());
        // proceed com o request
        Response response = chain.proceed(requestNew);

        ResponseBody   responseBody = response.body();     
        BufferedSource source       = responseBody.source();
        
        if (Log.isLoggable("br.com.elnoza.indfinanc", Log.DEBUG)) {
        // Pulls the whole body into the source's buffer before it is read, so the log shows the
        // full payload and not only the part already fetched.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        
        Buffer         buffer       = source.buffer();
        
        // Reads from a clone of the buffer, so the body bytes stay in place for whoever consumes
        // the response next.
        Log.d("br.com.elnoza.indfinanc", "ret ==> " + buffer.clone().readString(UTF8));
        }
                        
        return response;
    }
}

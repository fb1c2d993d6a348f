/*
 * Builds a Retrofit proxy for a service interface, each call with its own OkHttpClient using
 * 180-second connect, read and write timeouts, the base URL from Servidor.url, and a Gson
 * converter that serializes @Body request objects to JSON.
 */
package br.com.elnoza.kit.util;

import br.com.elnoza.integrador.utils.Servidor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {
    public static <T> T createService(Class<T> service) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(180, TimeUnit.SECONDS);
        builder.readTimeout(180, TimeUnit.SECONDS);
        builder.writeTimeout(180, TimeUnit.SECONDS);

        OkHttpClient client = builder.build();
        return new Retrofit.Builder()
                .baseUrl(Servidor.url("https://gateway.example/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }
}

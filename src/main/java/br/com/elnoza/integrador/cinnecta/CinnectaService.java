/*
 * Asks a remote JSON file whether a feature flag is on, using Retrofit over OkHttp with 60-second
 * connect and read timeouts. Both methods use call.execute(), which blocks the calling thread, so
 * neither may run on the Android main thread. The body is received as a generic Object, turned
 * back into text with toString and parsed by Gson into StatusCinnecta. isCinnectaEnable answers
 * through CinnectaStatusCallback on the calling thread; isCinnectaEnableSync returns the flag.
 */
package br.com.elnoza.integrador.cinnecta;

import android.util.Log;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CinnectaService {

    /**
     * Retrofit requires this base URL to end in a slash; the path in ICinnectaService is resolved
     * against it.
     */
    private String CINNECTA_STATUS_BASE_URL = "https://status.example/wsActiveService/";

    public CinnectaService() { }

    public void isCinnectaEnable(final CinnectaStatusCallback callback) {
        try {
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(CINNECTA_STATUS_BASE_URL)
                    .client(okHttpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            ICinnectaService taskService = retrofit.create(ICinnectaService.class);

            Call<Object> call = taskService.cinnectaStatus();

            // Retrofit gives a null body for a non-2xx response; toString then throws and the
            // generic catch calls error.
            Object response = call.execute().body();

            String result = response.toString();

            Gson gson = new Gson();
            StatusCinnecta status = gson.fromJson(result, StatusCinnecta.class);

            // Exceptions thrown inside isEnable or isDisable are caught below too, so error can
            // follow either of them.
            if (status.getStatus()) {
                callback.isEnable();
            } else {
                callback.isDisable();
            }

            Log.v("CINNECTA", "Callback : " + status.toString());
        }  catch (ConnectException ex) {
            Log.v("CINNECTA", "Callback Error : " + ex.toString());
            callback.error();
        } catch (Exception ex) {
            Log.v("CINNECTA", "Callback Error : " + ex.toString());
            callback.error();
        }
    }

    public boolean isCinnectaEnableSync() {
        // Stays false on every failure, so an off flag and an error look the same to callers.
        boolean ativo = false;

        try {
            OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
            okHttpClient.connectTimeout(60, TimeUnit.SECONDS);
            okHttpClient.readTimeout(60, TimeUnit.SECONDS);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(CINNECTA_STATUS_BASE_URL)
                    .client(okHttpClient.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            ICinnectaService taskService = retrofit.create(ICinnectaService.class);

            Call<Object> call = taskService.cinnectaStatus();

            Object response = call.execute().body();

            String result = response.toString();

            Gson gson = new Gson();
            StatusCinnecta status = gson.fromJson(result, StatusCinnecta.class);

            if (status.getStatus()) {
                Log.v("CINNECTA", "ATIVADO");
                ativo = true;
            } else {
                Log.v("CINNECTA", "DESATIVADO");
                ativo = false;
            }
        }  catch (ConnectException ex) {
            Log.v("CINNECTA", "Callback Error : " + ex.toString());
        } catch (Exception ex) {
            Log.v("CINNECTA", "Callback Error : " + ex.toString());
        }

        return ativo;
    }
}

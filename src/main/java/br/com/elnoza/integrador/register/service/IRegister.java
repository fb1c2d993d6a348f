/*
 * Defines the Retrofit contract for the register service together with its own shared client. Both
 * fields are implicitly public static final, so they are built once when the interface is first
 * used, and the base address is read from the application settings at that moment. Calls post JSON
 * bodies to Documento/ListarPendentes for pending documents and to Documento/GravarImagens for
 * uploads.
 */
package br.com.elnoza.integrador.register.service;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.register.model.Account;
import br.com.elnoza.integrador.register.model.Document;
import br.com.elnoza.integrador.register.model.Register;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IRegister {

    /**
     * Read, connect and write each wait up to 360 seconds before the call fails.
     */
    static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .readTimeout(360L, TimeUnit.SECONDS)
            .connectTimeout(360L, TimeUnit.SECONDS)
            .writeTimeout(360L, TimeUnit.SECONDS)
            .build();

    static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(IntegradorApplication.getSettings().getBaseRegister())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build();

    /**
     * Only this call sends the extra "so: android" header.
     */
    @Headers({
            "Content-Type: application/json",
            "so: android"
    })
    @POST("Documento/ListarPendentes")
    Call<Register> getPendente(@Body ArrayList<Account> accounts);

    @Headers({
            "Content-Type: application/json"
    })
    @POST("Documento/GravarImagens")
    Call<Void> sendPhoto(@Body Document doc);

}

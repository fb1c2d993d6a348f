/*
 * Defines Retrofit endpoints for the root-check setting, one JSON file per app variant (prime,
 * exclusive, private, classic), each read into ValidaRootResponse. The paths start with a slash,
 * so Retrofit resolves them from the host root and drops any path in the base address.
 */
package br.com.elnoza.integrador.retrofit.interfaces;

import br.com.elnoza.integrador.retrofit.responses.ValidaRootResponse;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Interface para o serviço Retrofit
 */
public interface IValidaRootRetrofitService {

    @GET("/static_files/newsletter/mobile/root/android/prime/valida_root.json")
    Call<ValidaRootResponse> getParamRootCheckPrime();

    @GET("/static_files/newsletter/mobile/root/android/exclusive/valida_root.json")
    Call<ValidaRootResponse> getParamRootCheckExclusive();

    @GET("/static_files/newsletter/mobile/root/android/private/valida_root.json")
    Call<ValidaRootResponse> getParamRootCheckPrivate();

    @GET("/static_files/newsletter/mobile/root/android/classic/valida_root.json")
    Call<ValidaRootResponse> getParamRootCheckClassic();

}

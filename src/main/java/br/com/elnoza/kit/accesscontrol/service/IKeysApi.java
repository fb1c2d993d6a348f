/*
 * Retrofit endpoint declarations for the key resource: a GET and a POST on the same relative path,
 * resolved against the base URL set in RetrofitFactory.
 */
package br.com.elnoza.kit.accesscontrol.service;

import br.com.elnoza.kit.accesscontrol.model.KeyRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

interface IKeysApi {
    @GET("accesscontrol/v1/keys")
    Call<ResponseBody> getServerPublicKey();

    @POST("accesscontrol/v1/keys")
    Call<ResponseBody> postPrivateKey(@Body KeyRequest keyRequest);
}

/*
 * Retrofit endpoints for opening a session and validating a device; both POST a JSON body, send
 * the app token and an id as headers, and return the raw body for AccessControlClient to parse.
 */
package br.com.elnoza.kit.accesscontrol.service;

import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceRequest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface ISessionsApi {
    @POST("accesscontrol/v1/session")
    Call<ResponseBody> getSession(
            @Header("app-Token") String appToken,
            @Header("id") String id,
            @Body SessionRequest sessionRequest);

    @POST("accesscontrol/v1/validaDispositivo")
    Call<ResponseBody> validateDevice(
            @Header("app-Token") String appToken,
            @Header("id") String id,
            @Body ValidateDeviceRequest request);
}

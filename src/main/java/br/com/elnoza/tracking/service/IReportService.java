/*
 * Declares three Retrofit calls against the base URL. Two POST a JSON body, and one GETs a check
 * file whose path embeds the segment, so "x" requests Identify/Android/x/check.json.
 */
package br.com.elnoza.tracking.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Interface of REST request
 */

public interface IReportService {
    @POST("api/MobileDadosAdd")
    Call<JsonObject> postReport(@Body JsonElement item);

    @POST("api/ChangePush")
    Call<JsonObject> acceptedPush(@Body JsonElement item);

    @GET("Identify/Android/{segmento}/check.json")
    Call<Object> endomarketingStatus(@Path("segmento") String segment);
}

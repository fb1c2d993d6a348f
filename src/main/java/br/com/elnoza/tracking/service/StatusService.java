/*
 * Asks the status endpoint whether the feature is on for one project segment and reports the
 * answer through the callback. The segment path comes from Constants for the given project. The
 * response body is turned back into text and parsed into a Status, whose flag chooses isEnable or
 * isDisable. The request is synchronous and the callback runs on the calling thread.
 */
package br.com.elnoza.tracking.service;

import br.com.elnoza.integrador.utils.Servidor;
import android.util.Log;

import br.com.elnoza.tracking.StatusCallback;
import br.com.elnoza.tracking.model.ProjectEnum;
import br.com.elnoza.tracking.model.Status;
import br.com.elnoza.tracking.util.Constants;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class StatusService {
    public void isEndomarketingEnable(final StatusCallback callback, ProjectEnum projectEnum){

        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Servidor.url("https://status.tracking.example/wsRemarketingDigital/"))
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            IReportService taskService = retrofit.create(IReportService.class);
            Object jsonObject = taskService.endomarketingStatus(Constants.getStatusEndpoint(projectEnum)).execute().body();
            Status status = new Gson().fromJson(jsonObject.toString(), Status.class);

            if(status.getStatus()){
                callback.isEnable();
            } else {
                callback.isDisable();
            }

            Log.v("ENDOMARKETING", "Callback : " +status.toString());
        } catch (Exception e){
            Log.v("ENDOMARKETING", "Callback Error : " + e.toString());
            callback.error();
        }
    }

}

/*
 * Turns a TrackReport into one JSON object and posts it synchronously to the report endpoint.
 * Parts that are present are added under fixed keys and the package name is always added. A
 * Retrofit client built for this call then sends the object, and the response is only logged.
 * Every exception is caught and logged, so the caller gets no result and no signal of failure.
 * Because execute() blocks, this must run off Android's main thread.
 */
package br.com.elnoza.tracking.service;

import br.com.elnoza.integrador.utils.Servidor;
import android.content.Context;
import android.util.Log;

import br.com.elnoza.tracking.model.TrackReport;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BradescoAnalyticsService {

    private final Context mContext;

    public BradescoAnalyticsService(Context context) {
        this.mContext = context;
    }

    public void submitReport(TrackReport reportDto){
        try {
            Gson gson = new Gson();
            JsonObject jsonElements = new JsonObject();

            if(reportDto.getDevice() != null ) {
                jsonElements.add("deviceInfo", gson.toJsonTree(reportDto.getDevice()));

                // Added separately because imei is transient in Device and so absent from the
                // deviceInfo tree.
                if(reportDto.getDevice().getImei() != null) {
                    jsonElements.add("IMEI_UDID", gson.toJsonTree(reportDto.getDevice().getImei()));
                }
            }

            if(reportDto.getUserAppInfo() != null){
                reportDto.getUserAppInfo().setRegisteredAccounts(reportDto.getUserAppInfo().getRegisteredAccounts());
                jsonElements.add("userAppInfo", gson.toJsonTree(reportDto.getUserAppInfo()));
            }

            if(reportDto.getNavigationInfo() != null) {
                // Passes the report's transient URL to the navigation object before serializing
                // it, so the URL travels inside navigationInfo.
                reportDto.getNavigationInfo().setUrl(reportDto.getUrl());
                jsonElements.add( "navigationInfo", gson.toJsonTree(reportDto.getNavigationInfo()));
                // TouchId is sent only when navigation info exists; a null flag becomes JSON null.
                jsonElements.add( "TouchId", gson.toJsonTree(reportDto.getUseFingerPrint()));
            }

            if(reportDto.getRecognition() != null && reportDto.getRecognition().getRecognitionState() != null) {
                // Sends the enum's number, not its name; STOPPED is sent as 5.
                jsonElements.add("EstadoDeMovimentacao", gson.toJsonTree(reportDto.getRecognition().getRecognitionState().value));
                Log.i("ENDOMARKETING", "RECOGNITION " + reportDto.getRecognition().getRecognitionState().value);
            }

            jsonElements.add("BundleName", gson.toJsonTree(mContext.getApplicationContext().getPackageName()));

            // This string is only logged; the request body is jsonElements, converted by the Gson
            // converter.
            String reportJson = new Gson().toJson(jsonElements);
            Log.v("ENDOMARKETING", "ENDOMARKETING:" + reportJson);

            OkHttpClient okHttpClient = new OkHttpClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Servidor.url("https://ws.tracking.example/wsRemarketingDigital/"))
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            IReportService taskService = retrofit.create(IReportService.class);
            Object responseBody = taskService.postReport(jsonElements).execute().body();
            Log.v("ENDOMARKETING","Json : " + jsonElements);
            Log.v("ENDOMARKETING","Response : " + (responseBody != null ? responseBody.toString() : "null"));

        } catch (Exception e){
            e.printStackTrace();
            Log.v("ENDOMARKETING", "Exception : " + e.toString());
        }

    }
}

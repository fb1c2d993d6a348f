/*
 * Reports, for each registered account, whether the user accepted push notifications. Each account
 * gets its own POST carrying agency, account and the accepted flag, sent synchronously through a
 * Retrofit client built for that request. A null or empty list sends nothing. Each request sits in
 * its own try block, so a failure for one account is logged and the loop goes on to the next.
 */
package br.com.elnoza.tracking.service;

import br.com.elnoza.integrador.utils.Servidor;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import br.com.elnoza.tracking.model.AccountInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PushNotificationService {

    private final Context mContext;

    public PushNotificationService(Context context) {
        this.mContext = context;
    }

    /**
     * Blocks once per account; with three accounts it makes three sequential requests on the
     * calling thread.
     */
    public void acceptedPushNotification(@NonNull boolean acceptedPush, List<AccountInfo> registeredAccounts) {
        if(registeredAccounts != null){
            for(AccountInfo acc : registeredAccounts){
                Gson gson = new Gson();
                JsonObject jsonElements = new JsonObject();

                try {
                    jsonElements.add("Agency", gson.toJsonTree(acc.getAgency()));
                    jsonElements.add("Account", gson.toJsonTree(acc.getAccount()));
                    // The same flag goes to every account in the list.
                    jsonElements.add("AcceptPush", gson.toJsonTree(acceptedPush));

                    Log.v("ENDOMARKETING", "Json : " + jsonElements.toString());

                    OkHttpClient okHttpClient = new OkHttpClient();
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(Servidor.url("https://ws.tracking.example/wsRemarketingDigital/"))
                            .client(okHttpClient)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

                    IReportService taskService = retrofit.create(IReportService.class);
                    JsonObject jsonObject = taskService.acceptedPush(jsonElements).execute().body();
                    Log.v("ENDOMARKETING", jsonObject.toString());

                } catch (Exception e){
                    Log.e("ENDOMARKETING", e.toString());
                }
            }

        }
    }
}

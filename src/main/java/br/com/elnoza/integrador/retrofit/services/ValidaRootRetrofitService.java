/*
 * Fetches the root-check flag for the running app variant. getValidaRoot reads the app_name_id
 * string resource, picks the matching endpoint and enqueues it, and the answer goes to the given
 * callback. When the file cannot be fetched, the callback receives a response with root set to
 * true.
 */
package br.com.elnoza.integrador.retrofit.services;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.retrofit.interfaces.IValidaRootRetrofitService;
import br.com.elnoza.integrador.retrofit.responses.RetrofitResponseCallback;
import br.com.elnoza.integrador.retrofit.responses.ValidaRootResponse;
import br.com.elnoza.integrador.utils.Settings;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serviço responsavel pela validacao do servico Root.
 */
public class ValidaRootRetrofitService {
    /**
     * Built once per service instance with Retrofit's default HTTP client and its default
     * timeouts.
     */
    private Retrofit mClient = new Retrofit.Builder()
            .baseUrl(Settings.HOST_NEWSLETTER_BRADESCO)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    public void getValidaRoot(final RetrofitResponseCallback<ValidaRootResponse> callback) {

        // The name is uppercased here and then compared ignoring case, so "prime", "Prime" and
        // "PRIME" all select the same endpoint.
        String mAppName = IntegradorApplication.getInstance().getResources().getString(R.string.app_name_id).toUpperCase();
        IValidaRootRetrofitService servicoRoot = mClient.create(IValidaRootRetrofitService.class);

        Call<ValidaRootResponse> callResp = null;

       if (mAppName.equalsIgnoreCase("EXCLUSIVE")) {
            callResp = servicoRoot.getParamRootCheckExclusive();
       } else if (mAppName.equalsIgnoreCase("PRIME")) {
            callResp = servicoRoot.getParamRootCheckPrime();
       } else if (mAppName.equalsIgnoreCase("VAREJO")) {
            // The "VAREJO" variant reads the classic file.
            callResp = servicoRoot.getParamRootCheckClassic();
       } else if (mAppName.equalsIgnoreCase("PRIVATE")) {
           callResp = servicoRoot.getParamRootCheckPrivate();
        }

        callResp.enqueue(new Callback<ValidaRootResponse>() {
            @Override
            public void onResponse(Call<ValidaRootResponse> call, Response<ValidaRootResponse> response) {
                try {
                    // body() is null for a non-2xx status or an empty body, and that null is
                    // passed on unchanged. Exceptions thrown by the callback are caught and
                    // printed so they do not leave Retrofit's callback.
                    callback.onResponse(response.body());
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ValidaRootResponse> call, Throwable t) {
                try {
                    // A failed fetch becomes a response with root true instead of a null.
                    ValidaRootResponse validaRootResponse = new ValidaRootResponse();
                    validaRootResponse.setRoot(true);
                    callback.onResponse(validaRootResponse);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
}

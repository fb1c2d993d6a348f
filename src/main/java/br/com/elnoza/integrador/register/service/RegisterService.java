/*
 * Sends the register requests and reports each outcome through a single listener method that takes
 * an error flag and a text. getDocumentPendent converts the app's accounts into the request model,
 * posts them and returns the response body as JSON text. sendPhoto posts a Document and returns
 * the response's description. Both run asynchronously through Retrofit's enqueue, so results
 * arrive later on the listener, which on Android runs on the main thread.
 */
package br.com.elnoza.integrador.register.service;

import android.util.Log;

import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.register.model.Document;
import br.com.elnoza.integrador.register.model.Register;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterService {
    private static String TAG = RegisterService.class.getName();

    public interface RegisterServiceListerner {
        void onResult(boolean isError, String response);
    }

    public void getDocumentPendent(List<Account> listAccount, final RegisterServiceListerner callback) {


        Log.d(TAG, "Get Document Pendent");
        ArrayList<br.com.elnoza.integrador.register.model.Account> accounts = new ArrayList<>();

        for (Account acc : listAccount) {
            // Agency and account are parsed as integers, which drops leading zeros: agency "0123"
            // is sent as "123". A non-numeric value throws NumberFormatException here, before the
            // try below, so it reaches the caller and no callback fires.
            accounts.add(new br.com.elnoza.integrador.register.model.Account("" + Integer.parseInt(acc.getAgency()), Integer.parseInt(acc.getAccount()) + acc.getAccountDigit()));
        }

        Gson gson = new Gson();

        // This JSON is built only for the log line; Retrofit serializes the list on its own.
        String json = gson.toJson(accounts);
        Log.d(TAG, json);

        try {
            IRegister iRegister = IRegister.retrofit.create(IRegister.class);
            Call<Register> call = iRegister.getPendente(accounts);

            call.enqueue(new Callback<Register>() {
                @Override
                public void onResponse(Call<Register> call, Response<Register> response) {
                    Log.d(TAG, response.toString());

                    // On a non-2xx status the error flag is set, and the text is the response's
                    // description, not its body.
                    if (!response.isSuccessful()) {
                        callback.onResult(true, response.toString());
                        return;
                    }

                    Gson gson = new Gson();
                    // A successful status is reported with isError false; an empty body becomes
                    // the text "null".
                    String json = gson.toJson(response.body());
                    callback.onResult(false, json);


                }

                @Override
                public void onFailure(Call<Register> call, Throwable t) {
                    Log.d(TAG, "Error: " + t.getMessage());
                    // Network or conversion failure; getMessage may return null, and that null is
                    // passed on.
                    callback.onResult(true, t.getMessage());
                }
            });
        } catch (Exception ex) {
            // Errors while creating or enqueuing the call are only logged, and the listener is
            // never called.
            Log.d(TAG, "Error: " + ex.getMessage());

        }


    }

    /**
     * Same pattern as getDocumentPendent, but reports the response's toString; an HTTP error status
     * is reported with isError true.
     */
    public void sendPhoto(Document doc, final RegisterServiceListerner callback) {
        IRegister iRegister = IRegister.retrofit.create(IRegister.class);
        Call<Void> call = iRegister.sendPhoto(doc);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                Log.d(TAG, response.toString());
                // The error flag is the inverse of isSuccessful, so any non-2xx status counts as
                // an error.
                callback.onResult(!response.isSuccessful(), response.toString());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d(TAG, "Error: " + t.getMessage());
                // Uses the throwable's toString, which includes its class name, rather than the
                // message used by getDocumentPendent.
                callback.onResult(true, t.toString());

            }
        });


    }
}

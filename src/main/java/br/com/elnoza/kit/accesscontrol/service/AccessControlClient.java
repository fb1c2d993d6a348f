/*
 * Carries out the access-control calls: each method builds a Retrofit Call from one of the two API
 * interfaces, runs it synchronously, parses a 2xx body with Gson into the matching model and turns
 * any other reply into an IOException. Error bodies are read as ApiMessage so the server's text
 * becomes the exception message, with fixed fallback text when none is found, and closeBodies in a
 * finally block releases each executed response.
 */
package br.com.elnoza.kit.accesscontrol.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.ApiMessage;
import br.com.elnoza.kit.accesscontrol.model.KeyRequest;
import br.com.elnoza.kit.accesscontrol.model.KeyResponse;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.accesscontrol.model.SessionResponse;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceRequest;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceResponse;
import br.com.elnoza.kit.util.RetrofitFactory;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class AccessControlClient implements AccessControlService {
    /**
     * Kept in static fields, so every construction replaces the API proxies that all instances
     * share.
     */
    private static IKeysApi keysApi = null;
    private static ISessionsApi sessionsApi = null;

    public AccessControlClient() {
        keysApi = RetrofitFactory.createService(IKeysApi.class);
        sessionsApi = RetrofitFactory.createService(ISessionsApi.class);
    }

    @Override
    public @Nullable
    SessionResponse requestSession(@Nullable String appToken, @NonNull String ctsid, @NonNull SessionRequest payload) throws IOException {

        SessionResponse sessionResponse;

        // A null appToken is allowed here; Retrofit leaves out a header whose value is null.
        Call<ResponseBody> request = sessionsApi.getSession(appToken, ctsid, payload);
        // execute blocks the calling thread until the reply arrives; network failures throw
        // IOException here, before the try, when there is no body to close.
        Response<ResponseBody> response = request.execute();

        try {
            if (response.isSuccessful()) {
                // Gson returns null for an empty body, so the result can be null; malformed JSON
                // throws an unchecked JsonSyntaxException instead of IOException.
                sessionResponse = new Gson().fromJson(response.body().charStream(), SessionResponse.class);
            } else {
                if (response.errorBody() != null) {
                    ApiMessage message = new Gson().fromJson(response.errorBody().charStream(), ApiMessage.class);
                    // fromJson yields null for an empty error body, so the fixed message below is
                    // the fallback.
                    if (message != null) {
                        throw new IOException(message.getMessage());
                    }
                }
                throw new IOException("Erro ao autenticar. Verifique se a conta e/ou senha inseridos são validos.");
            }
        } finally {
            // Runs after parsing and after either throw, so the response is released on every path
            // past execute.
            closeBodies(response);
        }

        return sessionResponse;
    }

    @Override
    public @Nullable
    KeyResponse fetchServerPublicKey() throws IOException {
        KeyResponse serviceResponse;

        Call<ResponseBody> request = keysApi.getServerPublicKey();
        Response<ResponseBody> response = request.execute();

        try {
            if (response.isSuccessful()) {
                serviceResponse = new Gson().fromJson(response.body().charStream(), KeyResponse.class);
            } else {
                if (response.errorBody() != null) {
                    ApiMessage message = new Gson().fromJson(response.errorBody().charStream(), ApiMessage.class);
                    if (message != null) {
                        throw new IOException(message.getMessage());
                    }
                }
                throw new IOException("Falha em obter chave publica.");
            }
        } finally {
            closeBodies(response);
        }

        return serviceResponse;
    }

    @Override
    public ValidateDeviceResponse validateDevice(@NonNull String appToken, @NonNull String ctsid, @NonNull ValidateDeviceRequest payload) throws IOException {

        ValidateDeviceResponse serviceResponse;

        // Both headers are declared non-null here, unlike in requestSession.
        Call<ResponseBody> request = sessionsApi.validateDevice(appToken, ctsid, payload);
        Response<ResponseBody> response = request.execute();
        try {
            if (response.isSuccessful()) {
                serviceResponse = new Gson().fromJson(response.body().charStream(), ValidateDeviceResponse.class);
            } else {
                if (response.errorBody() != null) {
                    ApiMessage message = new Gson().fromJson(response.errorBody().charStream(), ApiMessage.class);
                    if (message != null) {
                        throw new IOException(message.getMessage());
                    }
                }
                throw new IOException("Falha ao ativar device. Verifique se está inserindo uma chave de segurança válida.");
            }
        } finally {
            closeBodies(response);
        }

        return serviceResponse;
    }

    /**
     * Only the status matters: the success body is never read, and the method returns true or
     * throws, so false never comes back.
     */
    @Override
    public boolean sendPrivateKey(@NonNull KeyRequest keyRequest) throws IOException {
        Call<ResponseBody> request = keysApi.postPrivateKey(keyRequest);
        Response<ResponseBody> response = request.execute();

        try {
            if (response.isSuccessful()) {
                return true;
            } else {
                if (response.errorBody() != null) {
                    ApiMessage message = new Gson().fromJson(response.errorBody().charStream(), ApiMessage.class);
                    if (message != null) {
                        throw new IOException(message.getMessage());
                    }
                }
                throw new IOException("Falha no envio da private key.");
            }
        } finally {
            closeBodies(response);
        }
    }

    /**
     * Retrofit fills body only on success and errorBody only on failure, so at most one is
     * non-null; closing it releases the connection even after charStream has read it.
     */
    private static void closeBodies(Response<ResponseBody> response) {
        if (response.body() != null) {
            response.body().close();
        }
        if (response.errorBody() != null) {
            response.errorBody().close();
        }
    }
}

/*
 * Runs the two-step login against the access-control service and keeps the client id, the AES key
 * and the session in instance fields between the steps. Because of this, one instance must run
 * validatePassword before validateSecurityKey. The id and key created in the password step are
 * reused to encrypt the security key and to fill the id header of the second step. Each
 * synchronous method stores any failure in mException and returns null. The async variants run the
 * same methods inside a LoginAsync and report that stored failure through the callback.
 */
package br.com.elnoza.kit.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.LoginCallback;
import br.com.elnoza.kit.accesscontrol.model.KeyRequest;
import br.com.elnoza.kit.accesscontrol.model.KeyResponse;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.accesscontrol.model.SessionResponse;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceRequest;
import br.com.elnoza.kit.accesscontrol.model.ValidateDeviceResponse;
import br.com.elnoza.kit.accesscontrol.service.AccessControlClient;
import br.com.elnoza.kit.accesscontrol.service.AccessControlService;
import br.com.elnoza.kit.crypto.CryptoProvider;
import br.com.elnoza.kit.crypto.DefaultCryptoProvider;
import br.com.elnoza.kit.oauth.model.AccessTokenResponse;
import br.com.elnoza.kit.util.RandomGenerator;

import java.io.IOException;
import java.security.Key;
import java.security.PublicKey;

/**
 * Login no gateway em dois passos.
 * <ol>
 * <li>Senha: gera um id de cliente (ctsid) e uma chave AES, envia a chave cifrada com a chave
 * pública RSA do servidor (accesscontrol/v1/keys) e pede a sessão com a senha cifrada em AES
 * (accesscontrol/v1/session, cabeçalho id = ctsid).</li>
 * <li>Chave de segurança: valida o dispositivo com o código da chave cifrado em AES
 * (accesscontrol/v1/validaDispositivo, cabeçalhos app-Token = célula da sessão e id = ctsid);
 * a mensagem da resposta é o token de acesso às consultas.</li>
 * </ol>
 * Os métodos síncronos devolvem null em caso de falha; os assíncronos avisam o LoginCallback na
 * thread principal.
 */
public class AuthenticationTask implements IOAuthTask {

    private final AccessControlService accessControl;
    private final CryptoProvider crypto;
    /**
     * Holds the most recent failure from either step; the async callbacks pass it to onFail.
     */
    private Exception mException;
    private String ctsid;
    private Key aesKey;
    private SessionResponse session;

    public AuthenticationTask() {
        accessControl = new AccessControlClient();
        crypto = new DefaultCryptoProvider();
    }

    @Override
    @Nullable
    public SessionResponse validatePassword(@NonNull SessionRequest request) {
        // Cleared first so that a failed attempt leaves no session from an earlier one, which
        // makes validateSecurityKey refuse to run.
        session = null;
        try {
            // A new client id and AES key are made on every attempt, so a retry never reuses the
            // key of an earlier one.
            ctsid = RandomGenerator.generateRandomString();
            aesKey = crypto.generateKey();
            KeyResponse serverKey = accessControl.fetchServerPublicKey();
            // A missing server response and a null key end in the same IOException.
            PublicKey publicKey = serverKey == null ? null : crypto.loadPublicKey(serverKey.getKey());
            if (publicKey == null) {
                throw new IOException("Falha em obter chave publica.");
            }
            KeyRequest keyRequest = new KeyRequest();
            keyRequest.setId(ctsid);
            keyRequest.setKey(crypto.wrapKey(publicKey, aesKey));
            accessControl.sendPrivateKey(keyRequest);

            // The caller's request is changed here: its password is replaced by the encrypted one.
            // Passing the same request again would therefore encrypt a value that is already
            // encrypted.
            request.setPassword(crypto.encrypt(aesKey, request.getPassword()));
            session = accessControl.requestSession(null, ctsid, request);
            if (session == null) {
                throw new IOException("Erro ao autenticar. Verifique se a conta e/ou senha inseridos são validos.");
            }
        } catch (Exception e) {
            mException = e;
        }
        return session;
    }

    @Override
    public void validatePasswordAsync(@NonNull final SessionRequest request, @NonNull final LoginCallback callback) {
        new LoginAsync(callback) {
            @Override
            protected AccessTokenResponse doInBackground(Void... params) {
                // Success is reported only through publishProgress, which reaches
                // onPasswordSuccess. doInBackground always returns null.
                if (validatePassword(request) != null) {
                    publishProgress();
                }
                return null;
            }

            @Override
            protected void onPostExecute(AccessTokenResponse token) {
                // This replaces LoginAsync's onPostExecute, so this step never calls onSuccess. It
                // checks session because the token it receives is always null here.
                if (session == null) {
                    callback.onFail(mException);
                }
            }
        }.execute();
    }

    @Override
    @Nullable
    public AccessTokenResponse validateSecurityKey(@NonNull String securityKey) {
        try {
            // Without a session from validatePassword on this same instance there is no getCelula
            // value or session id to send.
            if (session == null) {
                throw new IOException("Senha não validada.");
            }
            ValidateDeviceRequest request = new ValidateDeviceRequest();
            request.setSessionId(session.getSessionId());
            request.setPassword(crypto.encrypt(aesKey, securityKey));
            ValidateDeviceResponse response = accessControl.validateDevice(session.getCelula(), ctsid, request);
            // The response message becomes the access token, so a response without a message
            // counts as a failure.
            if (response == null || response.getMessage() == null) {
                throw new IOException("Falha ao ativar device. Verifique se está inserindo uma chave de segurança válida.");
            }
            return new AccessTokenResponse(response.getMessage(), session.getSessionId());
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    public void validateSecurityKeyAsync(@NonNull final String securityKey, @NonNull LoginCallback callback) {
        new LoginAsync(callback) {
            @Override
            protected AccessTokenResponse doInBackground(Void... params) {
                return validateSecurityKey(securityKey);
            }
        }.execute();
    }

    @Override
    @Nullable
    public AccessTokenResponse authenticateUser(@NonNull SessionRequest request, @NonNull String password) {
        // The security key is tried only after the password step has returned a session.
        return validatePassword(request) == null ? null : validateSecurityKey(password);
    }

    @Override
    public void authenticateUserAsync(@NonNull final SessionRequest request, @NonNull final String password,
                                      @NonNull LoginCallback callback) {
        new LoginAsync(callback) {
            @Override
            protected AccessTokenResponse doInBackground(Void... params) {
                if (validatePassword(request) == null) {
                    return null;
                }
                // Signals password success on the main thread before the security-key request
                // starts.
                publishProgress();
                return validateSecurityKey(password);
            }
        }.execute();
    }

    @Override
    @Nullable
    public Key getAESKey() {
        // Null until validatePassword has run. After that it holds the key of the most recent
        // attempt, which is also handed to onSuccess.
        return aesKey;
    }

    /**
     * Passo assíncrono: avisa beforeInitLogin antes, onPasswordSuccess a cada progresso e, ao fim,
     * onSuccess com a chave AES e o token, ou onFail com a última falha.
     */
    private abstract class LoginAsync extends AsyncTask<Void, Void, AccessTokenResponse> {

        private final LoginCallback callback;

        LoginAsync(LoginCallback callback) {
            this.callback = callback;
        }

        /**
         * onPreExecute, onProgressUpdate and onPostExecute run on the main thread, so the callback
         * methods may touch views.
         */
        @Override
        protected void onPreExecute() {
            callback.beforeInitLogin();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            callback.onPasswordSuccess();
        }

        @Override
        protected void onPostExecute(AccessTokenResponse token) {
            if (token != null) {
                callback.onSuccess(aesKey, token);
            } else {
                callback.onFail(mException);
            }
        }
    }
}

/*
 * Fetches the account balance for a session that is already logged in. getAccBalance builds an
 * identifier from the current time in milliseconds and the access token, passes it through the
 * provider's decryptBytes with the session's AES key, and calls fetchAccountBalance with that
 * identifier and the session id. getAccBalanceAsync runs the same call in an AsyncTask. It hands
 * the balance to onSuccess, or the caught exception to onFail.
 */
package br.com.elnoza.kit.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.crypto.CryptoProvider;
import br.com.elnoza.kit.crypto.DefaultCryptoProvider;
import br.com.elnoza.kit.inovabra.model.BalanceAccResponse;
import br.com.elnoza.kit.inovabra.service.InovabraService;
import br.com.elnoza.kit.inovabra.service.InovabraServiceImpl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Consulta o saldo atual da conta da sessão, com o mesmo identificador com data e hora de
 * BankStatementTask. Agência e conta são as do login; a consulta vai sem tipo de conta e sem mês.
 */
public class BalanceTask implements IBalanceTask {

    private final CryptoProvider cryptoProvider;
    private final InovabraService inovaBraService;

    public BalanceTask() {
        inovaBraService = new InovabraServiceImpl();
        cryptoProvider = new DefaultCryptoProvider();
    }

    @Override
    @Nullable
    public BalanceAccResponse getAccBalance(@NonNull Key aesKey, @NonNull String accessToken,
                                            @NonNull String sessionId, @NonNull String branch,
                                            @NonNull String accountNumber)
            throws IOException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // For example, a time of 1234 ms and the token abc give 1234-abc, so the value changes
        // from call to call.
        String identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);
        return inovaBraService.fetchAccountBalance(identifier, sessionId, null, null);
    }

    @Override
    public void getAccBalanceAsync(@NonNull final Key aesKey, @NonNull final String accessToken,
                                   @NonNull final String sessionId, @NonNull final String branch,
                                   @NonNull final String accountNumber, @NonNull final ICallback callback) {
        new AsyncTask<Void, Void, BalanceAccResponse>() {
            // A field of each task, so concurrent balance requests do not share a failure.
            private Exception mException;

            @Override
            protected BalanceAccResponse doInBackground(Void... params) {
                try {
                    return getAccBalance(aesKey, accessToken, sessionId, branch, accountNumber);
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(BalanceAccResponse balance) {
                // A null balance from the service with no exception reaches onFail with a null
                // argument.
                if (balance != null) {
                    callback.onSuccess(balance);
                } else {
                    callback.onFail(mException);
                }
            }
        }.execute();
    }
}

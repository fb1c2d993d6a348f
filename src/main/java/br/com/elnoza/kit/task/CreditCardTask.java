/*
 * Lists the cards available to a session through an InovabraService, in a blocking form and an
 * AsyncTask form that reports to an ICallback. The blocking method builds an identifier from the
 * current time in milliseconds and the access token, transforms it with the CryptoProvider and the
 * given key, and calls fetchAvailableCards with it and the session id. The async method runs that
 * on a worker and reports on the main thread.
 */
package br.com.elnoza.kit.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.crypto.CryptoProvider;
import br.com.elnoza.kit.crypto.DefaultCryptoProvider;
import br.com.elnoza.kit.inovabra.model.Card;
import br.com.elnoza.kit.inovabra.service.InovabraService;
import br.com.elnoza.kit.inovabra.service.InovabraServiceImpl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CreditCardTask implements ICreditCardTask {

    private final CryptoProvider cryptoProvider;
    private final InovabraService inovaBraService;

    public CreditCardTask() {
        inovaBraService = new InovabraServiceImpl();
        cryptoProvider = new DefaultCryptoProvider();
    }

    /**
     * Needs no account kind or month, unlike the statement queries. Checked exceptions from the
     * crypto step or the service reach the caller, and a null list is returned as is.
     */
    @Override
    @Nullable
    public List<Card> getCardsAvailable(@NonNull final Key aesKey,
                                        @NonNull final String accessToken,
                                        @NonNull final String sessionId)
            throws InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, IOException {

        String identifier;
        // With the clock at 123456 ms and token abc, this yields 123456-abc before transformation.
        identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);
        return inovaBraService.fetchAvailableCards(identifier, sessionId);
    }

    @Override
    public void getCardsAvailableAsync(@NonNull final Key aesKey,
                                       @NonNull final String accessToken,
                                       @NonNull final String sessionId,
                                       @NonNull final ICallback callback) {

        // Each call creates and executes a new task, and execute must be invoked on the main
        // thread.
        new AsyncTask<Void, Void, List<Card>>() {
            private Exception mException;

            @Override
            protected List<Card> doInBackground(Void... params) {

                List<Card> cards = null;
                try {
                    cards = getCardsAvailable(aesKey, accessToken, sessionId);
                } catch (IOException e) {
                    mException = e;
                } catch (InvalidKeyException e) {
                    mException = e;
                } catch (BadPaddingException e) {
                    mException = e;
                } catch (NoSuchAlgorithmException e) {
                    mException = e;
                } catch (IllegalBlockSizeException e) {
                    mException = e;
                } catch (NoSuchPaddingException e) {
                    mException = e;
                } catch (Exception e) {
                    mException = e;
                }

                return cards;
            }

            @Override
            protected void onPostExecute(final List<Card> cards) {
                super.onPostExecute(cards);

                if (cards != null) {
                    callback.onSuccess(cards);
                    return;
                }
                // A null list with no stored exception becomes an IOException, so onFail here
                // always receives a non-null exception.
                callback.onFail(mException != null ? mException : new IOException("No cards returned"));
            }
        }.execute();
    }
}

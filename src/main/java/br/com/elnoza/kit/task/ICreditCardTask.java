/*
 * Declares the card-listing contract: a blocking call that returns the session's cards or throws
 * crypto and I/O exceptions, and an async call that reports through an ICallback.
 */
package br.com.elnoza.kit.task;

import android.support.annotation.NonNull;

import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.inovabra.model.Card;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface ICreditCardTask {
    List<Card> getCardsAvailable(@NonNull Key aesKey, @NonNull String accessToken,
                                 @NonNull String sessionId) throws InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException, IOException;

    void getCardsAvailableAsync(@NonNull Key aesKey, @NonNull String accessToken,
                                @NonNull String sessionId, @NonNull ICallback callback);
}

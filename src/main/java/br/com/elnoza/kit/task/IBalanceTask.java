package br.com.elnoza.kit.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.inovabra.model.BalanceAccResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Interface for task to get balance account
 */
public interface IBalanceTask {
    /**
     * Checks current balance on an account.
     *
     * @param aesKey        An AES key.
     * @param accessToken   The access token.
     * @param sessionId     The session id.
     * @param branch        The number branch.
     * @param accountNumber The number of an account.
     * @return {@link BalanceAccResponse} containing information about balance account.
     * @throws IOException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    @Nullable
    BalanceAccResponse getAccBalance(@NonNull Key aesKey, @NonNull String accessToken,
                                     @NonNull String sessionId, @NonNull String branch, @NonNull String accountNumber)
            throws IOException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Checks current balance on an account.
     *
     * @param aesKey        An AES key.
     * @param accessToken   The access token.
     * @param sessionId     The session id.
     * @param branch        The number branch.
     * @param accountNumber The number of an account.
     * @param callback      Receive information about success or fail.
     */
    void getAccBalanceAsync(@NonNull Key aesKey, @NonNull String accessToken,
                            @NonNull String sessionId, @NonNull String branch, @NonNull String accountNumber,
                            @NonNull ICallback callback);
}

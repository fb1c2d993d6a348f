/*
 * Declares four statement queries. Each is a blocking method that returns a possibly null result
 * and throws crypto and I/O exceptions, paired with an async method that returns nothing and
 * reports through an ICallback. All of them take a key, an access token, a session id and an
 * account kind; three select by a month string and one by a start and end date.
 */
package br.com.elnoza.kit.task;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.AccountKind;
import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.inovabra.model.BankStatement;
import br.com.elnoza.kit.inovabra.model.FutureBankStatement;
import br.com.elnoza.kit.inovabra.model.LastBankStatement;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implemented by BankStatementTask, whose async methods call these blocking ones on an AsyncTask
 * worker thread.
 */
public interface IBankStatement {
    /**
     * Blocking future-statement query; null is a permitted result, and any of the six declared
     * exceptions may surface to the caller.
     */
    @Nullable
    FutureBankStatement getFutureBankStatement(@NonNull final Key aesKey,
                                               @NonNull final String accessToken,
                                               @NonNull final String sessionId,
                                               @NonNull final String month,
                                               @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException;

    /**
     * Async twin of getFutureBankStatement. Results and failures go to callback instead of being
     * returned or thrown, so it declares no exceptions.
     */
    void getFutureBankStatementAsync(@NonNull final Key aesKey,
                                     @NonNull final String accessToken,
                                     @NonNull final String sessionId,
                                     @NonNull final String month,
                                     @NonNull final AccountKind accountKind,
                                     @NonNull final ICallback callback);

    /**
     * Same inputs as the future query, returning the last-statement type instead.
     */
    @Nullable
    LastBankStatement getLastBankStatement(@NonNull final Key aesKey,
                                           @NonNull final String accessToken,
                                           @NonNull final String sessionId,
                                           @NonNull final String month,
                                           @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException;

    /**
     * Async twin of getLastBankStatement, reporting through callback.
     */
    void getLastBankStatementAsync(@NonNull final Key aesKey,
                                   @NonNull final String accessToken,
                                   @NonNull final String sessionId,
                                   @NonNull final String month,
                                   @NonNull final AccountKind accountKind,
                                   @NonNull final ICallback callback);

    /**
     * Month query returning the plain BankStatement type, the same type the period query returns.
     */
    @Nullable
    BankStatement getMonthBankStatement(@NonNull final Key aesKey,
                                        @NonNull final String accessToken,
                                        @NonNull final String sessionId,
                                        @NonNull final String month,
                                        @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException;

    /**
     * Async twin of getMonthBankStatement, with callback as the final argument.
     */
    void getMonthBankStatementAsync(@NonNull final Key aesKey,
                                    @NonNull final String accessToken,
                                    @NonNull final String sessionId,
                                    @NonNull final String month,
                                    @NonNull final AccountKind accountKind,
                                    @NonNull final ICallback callback);

    /**
     * Range query in which initDate and finalDate replace the month string; the contract states no
     * required order between them.
     */
    @Nullable
    BankStatement getPeriodBankStatement(@NonNull final Key aesKey,
                                         @NonNull final String accessToken,
                                         @NonNull final String sessionId,
                                         @NonNull final Date initDate,
                                         @NonNull final Date finalDate,
                                         @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException;

    /**
     * Async twin of getPeriodBankStatement; callback comes last, after accountKind, as in the
     * other async methods.
     */
    void getPeriodBankStatementAsync(@NonNull final Key aesKey,
                                     @NonNull final String accessToken,
                                     @NonNull final String sessionId,
                                     @NonNull final Date initDate,
                                     @NonNull final Date finalDate,
                                     @NonNull final AccountKind accountKind,
                                     @NonNull final ICallback callback);
}

/*
 * Fetches four kinds of bank statement (future, last, one month, a date range) through an
 * InovabraService. Each kind has a blocking method and an AsyncTask method that reports to an
 * ICallback. Every blocking method forwards to a private search helper. The helper builds an
 * identifier from the current time in milliseconds and the access token, runs it through the
 * CryptoProvider with the caller's key, and passes it, with the session id and account kind, to
 * the matching service fetch. Each async method wraps its blocking twin in a new AsyncTask, stores
 * any exception, and on the main thread calls onSuccess with a non-null result or onFail
 * otherwise.
 */
package br.com.elnoza.kit.task;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import br.com.elnoza.kit.AccountKind;
import br.com.elnoza.kit.ICallback;
import br.com.elnoza.kit.crypto.CryptoProvider;
import br.com.elnoza.kit.crypto.DefaultCryptoProvider;
import br.com.elnoza.kit.inovabra.model.BankStatement;
import br.com.elnoza.kit.inovabra.model.FutureBankStatement;
import br.com.elnoza.kit.inovabra.model.LastBankStatement;
import br.com.elnoza.kit.inovabra.service.InovabraService;
import br.com.elnoza.kit.inovabra.service.InovabraServiceImpl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Default implementation of {@link IBankStatement}.
 */
public class BankStatementTask implements IBankStatement {

    /**
     * Used only by the search helpers, once per request, to turn the time-and-token string into
     * the identifier the service receives; it is final, so every method of an instance uses the
     * same provider.
     */
    private final CryptoProvider cryptoProvider;
    /**
     * Target of every fetch: fetchFutureStatement, fetchLastStatement, fetchMonthStatement and
     * fetchPeriodStatement each receive the transformed identifier, the session id and the account
     * kind, plus either a month string or two dates.
     */
    private final InovabraService inovaBraService;

    /**
     * Each instance builds its own service and crypto provider, and all async calls made on the
     * same instance share them.
     */
    public BankStatementTask() {
        inovaBraService = new InovabraServiceImpl();
        cryptoProvider = new DefaultCryptoProvider();
    }

    /**
     * Runs the crypto step and the service call on the calling thread and returns only when both
     * finish; getFutureBankStatementAsync moves this same call onto an AsyncTask worker. The
     * service result, possibly null, is returned unchanged, and every declared checked exception
     * reaches the caller.
     */
    @Override
    @Nullable
    public FutureBankStatement getFutureBankStatement(@NonNull final Key aesKey,
                                                      @NonNull final String accessToken,
                                                      @NonNull final String sessionId,
                                                      @NonNull final String month,
                                                      @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException {

        // The helper takes accountKind before month, the reverse of this method's order; the two
        // have different types (AccountKind and String), so swapping them by mistake would not
        // compile.
        return searchFutureBankStatement(aesKey, accessToken, sessionId, accountKind, month);
    }

    /**
     * Returns at once, and the result arrives later through callback, which is invoked on the main
     * thread from onPostExecute. AsyncTask.execute must be called from the main thread, and each
     * call here builds and runs a new, single-use task.
     */
    @Override
    public void getFutureBankStatementAsync(@NonNull final Key aesKey,
                                            @NonNull final String accessToken,
                                            @NonNull final String sessionId,
                                            @NonNull final String month,
                                            @NonNull final AccountKind accountKind,
                                            @NonNull final ICallback callback) {
        // Takes no params, progress or inputs through AsyncTask's generics: every argument is
        // captured from the enclosing method, so those parameters must stay final or effectively
        // final.
        new AsyncTask<Void, Void, FutureBankStatement>() {
            // Holds the exception from doInBackground so onPostExecute can pass it to onFail; it
            // is written on the worker thread and read on the main thread after the background
            // step has finished.
            private Exception mException;

            @Override
            protected FutureBankStatement doInBackground(Void... params) {
                // Starts null so that any exception leaves the result null, which onPostExecute
                // reads as failure.
                FutureBankStatement futureBankStatement = null;
                try {

                    futureBankStatement = getFutureBankStatement(aesKey, accessToken,
                            sessionId, month, accountKind);

                } catch (BadPaddingException e) {
                    mException = e;
                } catch (NoSuchAlgorithmException e) {
                    mException = e;
                } catch (IllegalBlockSizeException e) {
                    mException = e;
                } catch (NoSuchPaddingException e) {
                    mException = e;
                } catch (InvalidKeyException e) {
                    mException = e;
                } catch (IOException e) {
                    mException = e;
                } catch (Exception e) {
                    mException = e;
                }
                return futureBankStatement;
            }

            // Runs on the main thread after doInBackground unless the task was cancelled; each
            // completed execution reaches exactly one of onSuccess or onFail.
            @Override
            protected void onPostExecute(FutureBankStatement futureBankStatement) {
                super.onPostExecute(futureBankStatement);

                if (futureBankStatement != null) {
                    callback.onSuccess(futureBankStatement);
                    return;
                }
                // Reached only when the result is null. mException is then the caught exception,
                // or null if the service returned null without throwing, so a callback's onFail
                // must accept a null argument.
                callback.onFail(mException);
            }
        }.execute();
    }

    /**
     * Same flow as getFutureBankStatement but for the last statement: forwards to
     * searchLastBankStatement, again moving month and accountKind into the helper's order.
     */
    @Override
    @Nullable
    public LastBankStatement getLastBankStatement(@NonNull final Key aesKey,
                                                  @NonNull final String accessToken,
                                                  @NonNull final String sessionId,
                                                  @NonNull final String month,
                                                  @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException {

        return searchLastBankStatement(aesKey, accessToken, sessionId, accountKind, month);
    }

    /**
     * Async form of getLastBankStatement, built exactly like getFutureBankStatementAsync: a new
     * AsyncTask per call, with failure reported through onFail using the stored exception, which
     * may be null.
     */
    @Override
    public void getLastBankStatementAsync(@NonNull final Key aesKey,
                                          @NonNull final String accessToken,
                                          @NonNull final String sessionId,
                                          @NonNull final String month,
                                          @NonNull final AccountKind accountKind,
                                          @NonNull final ICallback callback) {
        new AsyncTask<Void, Void, LastBankStatement>() {
            private Exception mException;

            @Override
            protected LastBankStatement doInBackground(final Void... params) {
                LastBankStatement lastBankStatement = null;
                try {
                    lastBankStatement = getLastBankStatement(aesKey, accessToken,
                            sessionId, month, accountKind);
                } catch (BadPaddingException e) {
                    mException = e;
                } catch (NoSuchAlgorithmException e) {
                    mException = e;
                } catch (IllegalBlockSizeException e) {
                    mException = e;
                } catch (NoSuchPaddingException e) {
                    mException = e;
                } catch (InvalidKeyException e) {
                    mException = e;
                } catch (IOException e) {
                    mException = e;
                } catch (Exception e) {
                    mException = e;
                }
                return lastBankStatement;
            }

            @Override
            protected void onPostExecute(final LastBankStatement lastBankStatement) {
                super.onPostExecute(lastBankStatement);

                if (lastBankStatement != null) {
                    callback.onSuccess(lastBankStatement);
                    return;
                }
                callback.onFail(mException);
            }
        }.execute();
    }

    /**
     * Resolves to the month-string overload of searchBankStatement because the last argument is a
     * String; the period method reaches the other overload with two Dates.
     */
    @Override
    @Nullable
    public BankStatement getMonthBankStatement(@NonNull final Key aesKey,
                                               @NonNull final String accessToken,
                                               @NonNull final String sessionId,
                                               @NonNull final String month,
                                               @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException {

        return searchBankStatement(aesKey, accessToken, sessionId, accountKind, month);
    }

    /**
     * Same per-call AsyncTask pattern as the other async methods; success delivers the plain
     * BankStatement type shared with the period query.
     */
    @Override
    public void getMonthBankStatementAsync(@NonNull final Key aesKey,
                                           @NonNull final String accessToken,
                                           @NonNull final String sessionId,
                                           @NonNull final String month,
                                           @NonNull final AccountKind accountKind,
                                           @NonNull final ICallback callback) {
        new AsyncTask<Void, Void, BankStatement>() {
            private Exception mException;
            @Override
            protected BankStatement doInBackground(final Void... params) {
                BankStatement bankStatement = null;
                try {
                    bankStatement = getMonthBankStatement(aesKey, accessToken, sessionId,
                            month, accountKind);
                } catch (BadPaddingException e) {
                    mException = e;
                } catch (NoSuchAlgorithmException e) {
                    mException = e;
                } catch (IllegalBlockSizeException e) {
                    mException = e;
                } catch (NoSuchPaddingException e) {
                    mException = e;
                } catch (InvalidKeyException e) {
                    mException = e;
                } catch (IOException e) {
                    mException = e;
                } catch (Exception e) {
                    mException = e;
                }
                return bankStatement;
            }

            @Override
            protected void onPostExecute(final BankStatement bankStatement) {
                super.onPostExecute(bankStatement);

                if (bankStatement != null) {
                    callback.onSuccess(bankStatement);
                    return;
                }
                callback.onFail(mException);
            }
        }.execute();
    }

    /**
     * Passes both dates as given; neither this method nor the helper compares initDate with
     * finalDate before the service call.
     */
    @Override
    @Nullable
    public BankStatement getPeriodBankStatement(@NonNull final Key aesKey,
                                                @NonNull final String accessToken,
                                                @NonNull final String sessionId,
                                                @NonNull final Date initDate,
                                                @NonNull final Date finalDate,
                                                @NonNull final AccountKind accountKind)
            throws BadPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException,
            NoSuchPaddingException, InvalidKeyException, IOException {

        return searchBankStatement(aesKey, accessToken, sessionId, accountKind, initDate,
                finalDate);
    }

    /**
     * Async form of getPeriodBankStatement. The Date objects are captured by reference, and Date
     * is mutable, so changing them after this call and before the worker runs changes what is
     * sent.
     */
    @Override
    public void getPeriodBankStatementAsync(@NonNull final Key aesKey,
                                            @NonNull final String accessToken,
                                            @NonNull final String sessionId,
                                            @NonNull final Date initDate,
                                            @NonNull final Date finalDate,
                                            @NonNull final AccountKind accountKind,
                                            @NonNull final ICallback callback) {
        new AsyncTask<Void, Void, BankStatement>() {
            private Exception mException;
            @Override
            protected BankStatement doInBackground(final Void... params) {

                BankStatement bankStatement = null;
                try {
                    bankStatement = getPeriodBankStatement(aesKey, accessToken, sessionId,
                            initDate, finalDate, accountKind);

                } catch (BadPaddingException e) {
                    mException = e;
                } catch (NoSuchAlgorithmException e) {
                    mException = e;
                } catch (IllegalBlockSizeException e) {
                    mException = e;
                } catch (NoSuchPaddingException e) {
                    mException = e;
                } catch (InvalidKeyException e) {
                    mException = e;
                } catch (IOException e) {
                    mException = e;
                } catch (Exception e) {
                    mException = e;
                }
                return bankStatement;
            }

            @Override
            protected void onPostExecute(final BankStatement bankStatement) {
                super.onPostExecute(bankStatement);

                if (bankStatement != null) {
                    callback.onSuccess(bankStatement);
                    return;
                }
                callback.onFail(mException);
            }
        }.execute();
    }

    /**
     * Shared shape of all four search helpers: build a per-call identifier, transform it with the
     * key, then call the service. Any crypto exception propagates before the service is reached.
     */
    private BankStatement searchBankStatement(@NonNull final Key aesKey,
                                              @NonNull final String accessToken,
                                              @NonNull final String sessionId,
                                              @NonNull final AccountKind accountKind,
                                              @NonNull final String month)
            throws InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, IOException {
        String identifier;
        // Concatenates the current epoch milliseconds, a hyphen and the token. With the clock at
        // 123456 ms and token abc, the string is 123456-abc, so the time of the call is part of
        // every identifier.
        identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        // The transformed string replaces the plain one and is the only form the service sees;
        // aesKey is used here and in the matching lines of the other helpers, nowhere else.
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);

        // The return value, null included, goes straight back through getMonthBankStatement to its
        // caller.
        return inovaBraService.fetchMonthStatement(identifier, sessionId, accountKind, month);
    }

    /**
     * Overload chosen for the period query; it builds the identifier the same way as the month
     * version and differs only in the service method it calls.
     */
    private BankStatement searchBankStatement(@NonNull final Key aesKey,
                                              @NonNull final String accessToken,
                                              @NonNull final String sessionId,
                                              @NonNull final AccountKind accountKind,
                                              @NonNull final Date initDate,
                                              @NonNull final Date finalDate)
            throws InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, IOException {
        String identifier;
        identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);
        // The two dates are forwarded in the order they arrived.
        return inovaBraService.fetchPeriodStatement(identifier, sessionId, accountKind,
                initDate, finalDate);
    }

    /**
     * Same identifier steps as searchBankStatement, ending in fetchFutureStatement with the month
     * string.
     */
    private FutureBankStatement searchFutureBankStatement(@NonNull final Key aesKey,
                                                          @NonNull final String accessToken,
                                                          @NonNull final String sessionId,
                                                          @NonNull final AccountKind accountKind,
                                                          @NonNull final String month)
            throws InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, IOException {

        String identifier;
        identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);
        return inovaBraService.fetchFutureStatement(identifier, sessionId, accountKind, month);
    }

    /**
     * Same identifier steps, ending in fetchLastStatement with the month string.
     */
    private LastBankStatement searchLastBankStatement(@NonNull final Key aesKey,
                                                      @NonNull final String accessToken,
                                                      @NonNull final String sessionId,
                                                      @NonNull final AccountKind accountKind,
                                                      @NonNull final String month)
            throws InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, IOException {

        String identifier;
        identifier = Calendar.getInstance().getTimeInMillis() + "-" + accessToken;
        identifier = cryptoProvider.decryptBytes(aesKey, identifier);
        return inovaBraService.fetchLastStatement(identifier, sessionId, accountKind, month);
    }
}

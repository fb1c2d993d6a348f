/*
 * Runs fingerprint prompts through the Reprint library for three uses: turning on fingerprint
 * login for an account, logging in by filling the stored password into a WebView form, and
 * unlocking a security key, whose result goes to a Handler. init checks the hardware and enrolled
 * fingerprints, shows a PopUpDialog and starts authentication. The listener then picks its action
 * from the newRegister and isSecurityKey flags, which setNewRegister and offerToSecurityKey set
 * before they call init. onReadyIdentify stops a second prompt from starting while one is in
 * progress. The static helpers savePIN and saveMToken store security-key and token data through
 * ORMLite DAOs.
 */
package br.com.elnoza.integrador.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

public class Pass {
    private final static String TAG = Pass.class.getName();
    /**
     * onReadyIdentify is true from the start of a prompt until the listener reports success or
     * failure. loginPass becomes true only after the password has been injected into the WebView.
     */
    private boolean onReadyIdentify, loginPass, cancelDialog;
    private Activity context;
    /**
     * Set only by offerToSecurityKey and passed to each new PopUpDialog; it is null in the other
     * flows, so the dialog then sends no messages.
     */
    private Handler handler;
    private boolean newRegister, isSecurityKey;
    private Account account;
    /**
     * Reused as a template: offerToSecurityKey stores its data bundle here, and each send uses a
     * copy made by Message.obtain, so this instance is never sent itself.
     */
    private Message message = new Message();
    private WebView webView;
    private DatabaseHelper dh;
    /**
     * Static, so the flag is shared by every Pass instance for the whole process.
     */
    private static boolean newToken;
    /**
     * Seconds shown in the lockout message, decremented on each timer tick.
     */
    int qtd = 34;
    final DialogInterface dialog = null;
    /**
     * Replaced each time showPopUp runs; the listener callbacks act on the most recent dialog.
     */
    PopUpDialog popUpDialog;

    public Pass(Activity context, Account account) {
        this.context = context;
        this.account = account;
        dh = new DatabaseHelper(context);
        loginPass = false;
        cancelDialog = false;
    }

    public boolean isLoginPass() {
        return loginPass;
    }

    /**
     * Returns quietly when there is no sensor or no enrolled fingerprint. With an account, the
     * prompt appears only if its fingerprint ID is null or "yes", compared without regard to case;
     * any other value skips it. When a WebView is set, the dialog is posted through the view's
     * message queue so that it opens on the UI thread.
     */
    public void init() {
        if (!Reprint.isHardwarePresent()) {
            Log.e(TAG, "Fingerprint Service is not supported in the device.");
            return;
        }

        if (!Reprint.hasFingerprintRegistered()) {
            return;
        }

        // onReadyIdentify is set before the popup is shown, so a second call made while a prompt
        // is open falls through to the log line.
        if (!onReadyIdentify) {
            if (account == null) {
                // Fingerprint Identification
                onReadyIdentify = true;
                if (webView != null)
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopUp();
                        }
                    });
                else
                    showPopUp();
            } else {
                if (account.getFingerprintUniqueID() == null || account.getFingerprintUniqueID().equalsIgnoreCase("yes")) {
                    // Fingerprint Identification
                    onReadyIdentify = true;
                    if (webView != null)
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                showPopUp();
                            }
                        });
                    else
                        showPopUp();
                }
            }
        } else Log.d(TAG, "Please register finger first");

    }

    /**
     * A new dialog is shown before authentication starts, so the listener always finds popUpDialog
     * set when it calls it.
     */
    private void showPopUp() {
        popUpDialog = new PopUpDialog(context, handler);
        popUpDialog.showInputDialogTouchId();
        Reprint.authenticate(listenerFinger);
    }

    /**
     * Shared by every prompt, including the automatic retry after a lockout.
     */
    private AuthenticationListener listenerFinger = new AuthenticationListener() {
        @Override
        public void onSuccess(int moduleTag) {
            // Marking the dismiss as an action before closing stops the dialog's dismiss listener
            // from sending message 0 to the handler.
            Reprint.cancelAuthentication();
            popUpDialog.actionDialogDismiss();
            popUpDialog.clousePopUp();
            // Enrollment flow: marks the account for fingerprint login and stores it. An
            // SQLException only prints a stack trace, so the in-memory account may differ from the
            // database.
            if (newRegister) {
                try {
                    account.setFingerprintUniqueID("yes");
                    account.setLoginDigital(1);
                    try {
                        AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                        accountDAO.update(account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    Analytics.trackScreen("Sua_Conta", "Cadastro_TouchId");
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // isSecurityKey is set only together with the handler in offerToSecurityKey, so
                // the handler is not null here. The copy sent has what set to 1 and carries the
                // password and positionPerfil bundle.
                if (isSecurityKey) {
                    Util.checkPinSession(GerenciadorConfig.current());
                    message.what = 1;
                    handler.sendMessage(Message.obtain(message));
                } else if (account != null && account.getFingerprintUniqueID() != null && account.getFingerprintUniqueID().equalsIgnoreCase("yes") && webView != null) {
                    Analytics.trackScreen("Sua_Conta", "Login_TouchId");
                    // The form field 'senha' receives the decrypted password as a JavaScript
                    // string literal built by toJsString, and then the form named "form" is
                    // submitted.
                    webView.loadUrl("javascript:document.getElementById('senha').value=" + toJsString(account.getPasswordDecripter()) + ";document.forms[\"form\"].submit();");
                    loginPass = true;
                } else {
                    CustomAlertDialog builder = new CustomAlertDialog(context);
                    builder.setMessage("Digite sua senha de 4 d\u00edgitos");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
            }
            // Clearing this lets a later init call start a new prompt.
            onReadyIdentify = false;
        }

        @Override
        public void onFailure(@NonNull AuthenticationFailureReason failureReason, boolean fatal, @Nullable final CharSequence errorMessage, int moduleTag, int errorCode) {
            // A null error message shows as an empty string.
            popUpDialog.setError(errorMessage != null ? errorMessage.toString() : "");

            // For the lockout error, waits 35 s while updating the message once a second, then
            // authenticates again. Other errors restore the listening state after 1.6 s.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                // Resetting the counter means every lockout starts its display at 34: the first
                // tick shows 34, the next 33, and so on.
                qtd = 34;
                new CountDownTimer(35000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                popUpDialog.setError((errorMessage != null ? errorMessage.toString() : "") + " " + qtd + " segundos");
                                qtd--;
                            }
                        });
                    }

                    public void onFinish() {
                        Reprint.authenticate(listenerFinger);
                        popUpDialog.showListening();
                    }
                }.start();
            } else {
                // TimerTask runs on a background thread, so the view update is passed to the UI
                // thread with runOnUiThread.
                Timer timer = new Timer();

                TimerTask showListeningTask = new TimerTask() {
                    @Override
                    public void run() {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                popUpDialog.showListening();
                            }
                        });
                    }
                };
                timer.schedule(showListeningTask, 1600L);
            }

            // Both branches record the same analytics event and clear onReadyIdentify. They differ
            // only in the extra debug log for reasons other than AUTHENTICATION_FAILED.
            if (failureReason == AuthenticationFailureReason.AUTHENTICATION_FAILED) {
                Analytics.trackScreen("Sua_Conta", "TouchId_Invalido");
                onReadyIdentify = false;
            } else {
                Analytics.trackScreen("Sua_Conta", "TouchId_Invalido");
                Log.d(TAG, "onFinished() : Authentification Fail for identify");
                onReadyIdentify = false;
            }
        }

    };


    /**
     * Checks only for sensor hardware; init still checks for enrolled fingerprints. setWebView
     * must have been called first, because the dialog is posted through the WebView. newRegister
     * is set inside the posted task, so the success path updates the account only once this dialog
     * has been shown.
     */
    public void setNewRegister() {
        try {
            if (deviceHasFinger()) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        newRegister = true;
                        CustomAlertDialog builder = new CustomAlertDialog(context);
                        builder.setMessage(R.string.finger_dialog_text_account);
                        builder.setPositiveButton(R.string.finger_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Analytics.trackScreen("Sua_Conta", "Utilize_TouchId_Para_Cadastro");
                                dialog.dismiss();
                                // init then shows the fingerprint prompt, and on success the
                                // newRegister branch saves the account as enrolled.
                                init();
                            }
                        });
                        builder.setNegativeButton(R.string.finger_dialog_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel To Create Account.
                                dialog.dismiss();
                                // Declining clears the fingerprint ID and the stored password but
                                // still sets loginDigital to 1 before saving.
                                account.setFingerprintUniqueID(null);
                                account.setPassword(null);
                                account.setLoginDigital(1);
                                try {
                                    AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                                    accountDAO.update(account);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                            }

                        });
                        builder.show();
                    }
                });
            }
        } catch (Exception E) {
            Log.e(TAG, "Fingerprint Service is not supported in the device");
        }
    }

    /**
     * True when a fingerprint sensor exists, even if no fingerprint is enrolled.
     */
    public boolean deviceHasFinger() {
        boolean fingerDetect = false;
        if (Reprint.isHardwarePresent()) {
            fingerDetect = true;
        }
        return fingerDetect;
    }

    /**
     * Stores the handler and the data bundle before calling init. A successful scan then sends a
     * copy of the message with what set to 1, and the dialog sends 2 when cancelled and 0 when
     * dismissed any other way.
     */
    public void offerToSecurityKey(Handler handler, int positionPerfil, int password) {
        isSecurityKey = true;
        this.handler = handler;
        Bundle b = new Bundle();
        b.putInt("password", password);
        b.putInt("positionPerfil", positionPerfil);
        message.setData(b);
        init();

    }

    public void setWebView(WebView webview) {
        this.webView = webview;
    }

    private static String toJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("'");
        for (char c : value.toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.append("'").toString();
    }

    /**
     * This function used to save changes by passed perfil.
     *
     * @param context
     * @param data
     * @param perfil
     */
    public static void savePIN(Context context, String data, Perfil perfil) {
        // Matches the stored record by the profile's serial number in column "c". An existing
        // record with an id gets a new encrypted password; otherwise a new record is created with
        // the serial as its reference and the profile name. Every exception is caught and only
        // printed.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        try {
            StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(databaseHelper.getConnectionSource());
            QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
            Where<StatusSecurityKey, Long> where = qb.where();
            where.eq("c", "" + perfil.getConfiguracao().getNumSerie());
            PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();
            StatusSecurityKey sck = sckDAO.queryForFirst(preparedQuery);

            if (sck != null && sck.getId() != null) {
                sck.setPassword(KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).encrypt("BRAD_KEY_STORE", data));
                sckDAO.update(sck);
            } else {
                sck = new StatusSecurityKey();
                sck.setPassword(Util.createCipher().encrypt(data));
                sck.setRef(Long.toString(perfil.getConfiguracao().getNumSerie()));
                sck.setName(perfil.getNome());
                sck.setPassword(KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).encrypt("BRAD_KEY_STORE", data));
                sckDAO.create(sck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isNewToken() {
        return newToken;
    }

    public void setNewToken(boolean set) {
        newToken = set;
    }

    public void cancelDialogFinger() {
        cancelDialog = true;
    }

    public static void saveMToken(Context context, Perfil perfil, String otp, String password) {
        try {
            // The serial number is parsed as an int, so a value outside the int range throws
            // NumberFormatException, which the catch below prints.
            int reference = Integer.parseInt("" + perfil.getConfiguracao().getNumSerie());
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            AccountDAO accountDAO = new AccountDAO(databaseHelper.getConnectionSource());
            QueryBuilder<Account, Long> qb = accountDAO.queryBuilder();
            Where<Account, Long> where = qb.where();
            where.eq("e", "" + password).and();
            where.eq("e", "" + reference);
            PreparedQuery<Account> preparedQuery = qb.prepare();
            Account account = accountDAO.queryForFirst(preparedQuery);
            new StatusMTokenTransparent();
            // Saves the OTP for the profile only when checkMTokenTransparent returns false for the
            // queried account and reference.
            if (!StatusMTokenTransparent.checkMTokenTransparent(context, account, reference)) {
                StatusMTokenTransparent.Save(context, perfil, otp);
            }
        } catch (Exception E) {
            E.printStackTrace();
        }

    }
}

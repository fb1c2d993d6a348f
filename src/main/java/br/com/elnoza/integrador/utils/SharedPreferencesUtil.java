/*
 * Reads and writes a few per-user flags and a push id in the private SharedPreferences file named
 * "EXTRAS". Each reader falls back to false, or to null for the push id, when the key has never
 * been written. The NFC, video-call and cheque-deposit flags are only ever set to true here; the
 * fingerprint flag is the one that can be set back to false.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * Key names inside EXTRAS; the NFC flag uses the literal key "nfc" instead of a constant.
     */
    private static final String CHEQUE_DEPOSIT = "CHEQUEDEPOSIT";
    private static final String PUSH_ID = "PUSHID";
    private static final String VIDEO_CALL = "VIDEOCALL";
    private static final String FINGERPRINT = "FINGERPRINT";

    public static boolean isNFCMessageOk(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        // A null settings object is handled the same way as a key that was never written.
        if (settings != null) {
            return settings.getBoolean("nfc", false);
        } else {
            return false;
        }
    }

    public static void saveNFCMessage(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("nfc", true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees true even before the write completes.
        editor.apply();
    }

    public static boolean isUserUseVideoCall(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean(VIDEO_CALL, false);
        } else {
            return false;
        }
    }

    public static void saveUserHasUsedVideoCall(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(VIDEO_CALL, true);
        editor.apply();
    }

    public static boolean isUserUseChequeDeposit(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean(CHEQUE_DEPOSIT, false);
        } else {
            return false;
        }
    }

    public static void saveUserHasUsedChequeDeposit(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(CHEQUE_DEPOSIT, true);
        editor.apply();
    }

    public static boolean isUserUseFingerprint(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean(FINGERPRINT, false);
        } else {
            return false;
        }
    }

    public static void saveUserHasUsedFingerprint(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FINGERPRINT, true);
        editor.apply();
    }

    /**
     * Writes false rather than removing the key; isUserUseFingerprint reports false either way.
     */
    public static void saveUserHasNotUsedFingerprint(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(FINGERPRINT, false);
        editor.apply();
    }

    public static String getPushId(final Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        if (settings != null) {
            // The null default means no push id has been stored yet.
            return settings.getString(PUSH_ID, null);
        } else {
            return null;
        }
    }

    /**
     * This two-argument overload writes no fingerprint flag; it stores pushId under PUSH_ID, which
     * getPushId reads back.
     */
    public static void saveUserHasUsedFingerprint(final Context context, final String pushId) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PUSH_ID, pushId);
        editor.apply();
    }

}

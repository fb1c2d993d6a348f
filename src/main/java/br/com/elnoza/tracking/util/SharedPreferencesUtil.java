/*
 * Stores two values in one private preferences file: a push identifier string and the last
 * recognition code as an int. Each call opens the file by name. Writes use apply(), so the disk
 * write is queued asynchronously, but a read straight afterwards already sees the new value in
 * memory.
 */
package br.com.elnoza.tracking.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    private static final String PUSH_ID = "PUSHID";
    private static final String RECOGNITION = "RECOGNITION";

    public static String getPushId(Context context) {
        // All four methods share the "EXTRAS" file, not SHARED_PREFERENCES_NAME.
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        // A push ID that was never saved reads as null.
        return settings != null ? settings.getString(PUSH_ID, null) : null;
    }

    public static void savePushId(Context context, String pushId) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PUSH_ID, pushId);
        editor.apply();
    }

    /**
     * Declared as a boxed Integer, yet it never returns null. A missing entry reads as 0, so
     * "nothing saved" looks the same as a saved code of 0.
     */
    public static Integer getLastRecognition(Context context) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);
        return settings != null ? settings.getInt(RECOGNITION, 0) : 0;
    }

    public static void saveLastRecognition(Context context, int recognition) {
        SharedPreferences settings = context.getSharedPreferences("EXTRAS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(RECOGNITION, recognition);
        editor.apply();
    }

}

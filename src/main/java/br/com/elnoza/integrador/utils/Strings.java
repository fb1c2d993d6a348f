/*
 * Blank checks for text: a value counts as blank when it is null or trim() leaves nothing, so
 * spaces, tabs or newlines alone are blank.
 */
package br.com.elnoza.integrador.utils;

import android.widget.EditText;
import android.widget.TextView;

public class Strings {

    public static boolean isNullOrWhite(final TextView textView) {
        return isNullOrWhite(textView.getText().toString());
    }

    public static boolean isNullOrWhite(final EditText editText) {
        return isNullOrWhite(editText.getText().toString());
    }

    public static boolean isNullOrWhite(final String value) {
        return (value == null || value.trim().length() == 0);
    }

    /**
     * Returns true when called with no arguments and stops at the first non-blank value; ("", " ",
     * "a") gives false.
     */
    public static boolean AllIsNullOrWhite(String... value) {
        boolean allIsNullOrWhite = true;
        for (String v : value) {
            if (!isNullOrWhite(v)) {
                allIsNullOrWhite = false;
                break;
            }
        }
        return allIsNullOrWhite;
    }

}

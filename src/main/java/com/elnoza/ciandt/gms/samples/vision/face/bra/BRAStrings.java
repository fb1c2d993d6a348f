/*
 * Static checks for whether a string, or a text view's text, is null or only whitespace.
 */
package com.elnoza.ciandt.gms.samples.vision.face.bra;

import android.widget.EditText;
import android.widget.TextView;

public class BRAStrings {
    public static boolean isNullOrWhite(TextView textView) {
        return isNullOrWhite(textView.getText().toString());
    }

    public static boolean isNullOrWhite(EditText editText) {
        return isNullOrWhite(editText.getText().toString());
    }

    public static boolean isNullOrWhite(String value) {
        // trim removes characters up to U+0020, so "  \t" counts as blank.
        if (value == null || value.trim().length() == 0)
            return true;

        return false;
    }
}

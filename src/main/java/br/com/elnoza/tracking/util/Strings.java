/*
 * Blank-text checks. A string counts as blank when it is null or holds only whitespace after trim,
 * and the view overloads test the view's current text.
 */
package br.com.elnoza.tracking.util;

import android.widget.EditText;
import android.widget.TextView;

public class Strings {

    public static boolean isNullOrWhite(TextView view){
        return Strings.isNullOrWhite(view.getText().toString());
    }

    public static boolean isNullOrWhite(EditText view){
        return Strings.isNullOrWhite(view.getText().toString());
    }

    public static boolean isNullOrWhite(String value){
        return value == null || value.trim().length() == 0;
    }

    /**
     * Returns true only when every argument is blank, and an empty argument list also gives true.
     * It stops at the first non-blank value.
     */
    public static boolean AllIsNullOrWhite(String ... value){
        for(String item : value){
            if(!isNullOrWhite(item))
                return false;
        }
        return true;
    }
}

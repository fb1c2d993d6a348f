/*
 * Loads a Typeface from the given assets path, creating a new one on every getTypeface call.
 */
package br.com.elnoza.integrador.ui;

import android.content.res.Resources;
import android.graphics.Typeface;

public class FontUtil {

    private String fontPath;
    private Resources resources;

    public FontUtil(Resources resources, String fontPath) {
        this.resources = resources;
        this.fontPath = fontPath;
    }

    public Typeface getTypeface(){
        return Typeface.createFromAsset(resources.getAssets(), fontPath);
    }
}

package br.com.elnoza.integrador.utils;

import android.content.Context;

import java.io.InputStream;

public class Raw {

    public static String read(Context context, int id) {
        String content = "";
        try {
            InputStream is = context.getResources().openRawResource(id);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            content = new String(buffer);
        } catch (Exception ignored) {
        }
        return content;
    }
}

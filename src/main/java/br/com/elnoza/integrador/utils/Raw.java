/*
 * Reads a raw resource by id into a String decoded with the platform default charset, using a
 * buffer sized from available() and filled by one read() call; any failure returns the empty
 * content it started with, and the stream is closed either way.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;

import java.io.InputStream;

public class Raw {

    public static String read(Context context, int id) {
        String content = "";
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(id);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            content = new String(buffer);
        } catch (Exception ignored) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        }
        return content;
    }
}

/*
 * Prepares JavaScript bundled as app assets: readJS loads an asset file into a String, and clearJS
 * strips comments and line breaks from such text. clearJS first removes block comments, then line
 * comments, skipping "//" that sits inside a quoted string on its line, and finally deletes every
 * newline, carriage return and tab.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;

import java.io.InputStream;

public class WebUtils {

    public static String clearJS(String js) {

        // Retira comentários de blocos com /*...*/
        int indexComeco = 0;
        indexComeco = js.indexOf("/*",indexComeco);
        while (indexComeco >= 0) {
            int indexFim = js.indexOf("*/",indexComeco+2);
            if (indexFim >= 0) 
                js = js.substring(0, indexComeco) + js.substring(indexFim+2);
            else
                break;
            // The search restarts at the cut position, because the text that followed the comment
            // now begins there.
            indexComeco = js.indexOf("/*",indexComeco);
        }

        // Retira comentários de linhas com //..., menos os "//" dentro de strings
        indexComeco = 0;
        indexComeco = js.indexOf("//",indexComeco);
        while (indexComeco >= 0) {
            char aspas = 0;
            // Scans from the start of the current line up to the "//", tracking whether it is
            // inside a string. A backslash inside quotes skips the next character, so an escaped
            // quote does not close the string.
            for (int i = js.lastIndexOf("\n", indexComeco) + 1; i < indexComeco; i++) {
                char c = js.charAt(i);
                if (aspas != 0 && c == '\\')
                    i++;
                else if (aspas == 0 && (c == '"' || c == '\''))
                    aspas = c;
                else if (c == aspas)
                    aspas = 0;
            }
            if (aspas != 0) {
                indexComeco = js.indexOf("//",indexComeco+2);
                continue;
            }
            // The cut runs through the newline, so the comment's line joins the next one. A final
            // line comment with no newline after it stops the pass and is kept.
            int indexFim = js.indexOf("\n",indexComeco+2);
            if (indexFim >= 0)
                js = js.substring(0, indexComeco) + js.substring(indexFim+1);
            else
                break;
            indexComeco = js.indexOf("//",indexComeco);
        }

        // Retira quebras de linha
        js = js.replaceAll("\n", "");
        // Tabs and carriage returns are removed everywhere, including inside string literals.
        js = js.replaceAll("\r", "");
        js = js.replaceAll("\t", "");
        return js;    
    }

    public static String readJS(Context context, String path) {

        InputStream input = null;
        String textJS = null;

        try {

            input = context.getAssets().open(path);
            // The buffer is sized from available() and filled by a single read. The bytes are
            // decoded with the platform default charset.
            byte[] buffer = new byte[input.available()];
            input.read(buffer, 0, buffer.length);


            // byte buffer --> String
            textJS = new String(buffer);
        } catch (Exception e) {
            // Any failure while opening or reading the asset returns null, so callers must check
            // for it.
            textJS = null;
        } finally {

            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return textJS;

    }

}

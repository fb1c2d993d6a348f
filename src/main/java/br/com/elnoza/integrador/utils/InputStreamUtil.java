/*
 * Reads a stream to its end as text in the platform default charset and joins lines with no
 * separator, so "a\nb" becomes "ab". An empty stream gives an empty string.
 */
package br.com.elnoza.integrador.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamUtil {
    public static String getString(InputStream inputStream) throws IOException {
        InputStreamReader streamReader = new InputStreamReader(inputStream);
        String data;
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(streamReader);
        data = reader.readLine();
        while (data != null) {
            sb.append(data);
            data = reader.readLine();
        }
        return sb.toString();
    }
}

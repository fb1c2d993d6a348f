/*
 * Formats doubles with pt-BR symbols, where '.' groups thousands and ',' separates two fixed
 * decimals, and fills digit masks. unmask strips the separators a mask adds, so formatted text can
 * be masked again.
 */
package br.com.elnoza.integrador.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatNumber {
    public static String formatNumber(double value) {
        String formatted = "";
        try {
            // For 1234.5 this gives "1.234,50".
            DecimalFormat df = new DecimalFormat("#,###.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
            formatted = df.format(value);
            // "#" requires no integer digit, so 0.5 formats as ",50",
            // and this step makes it "0,50".
            if(formatted.charAt(0)==',') {
                formatted = "0" + formatted;
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // Falls back to the default locale's two-decimal format, so the separators may differ
            // from pt-BR.
            formatted = String.format("%.2f", value);
        }

        return formatted;
    }

    public static String formatPercent(double value) {
        DecimalFormat df = new DecimalFormat("#,###.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

        String number = df.format(value) + "%";

        // A negative value smaller than one in magnitude formats as "-,50%"; this rewrites it to
        // "-0,50%".
        if(number.charAt(0)=='-' && number.charAt(1)==',') {
            number = "-0," + number.replace("-,", "");
        }

        if(number.charAt(0)==',') {
            number = "0" + number;
        }

        return number;
    }

    public static String format(String str, String mask) {
        String temp = unmask(str.toString());
        String formatted = "";
        int j = 0;

        // Each '#' takes the next unmasked character, and other mask characters are copied as they
        // are. When the input runs out, the loop stops at the next '#', so "123" with mask
        // "###.###" gives "123.".
        for (char m : mask.toCharArray()) {
            if (m != '#') {
                formatted += m;
                continue;
            } else {
                try {
                    formatted += temp.charAt(j);
                    j++;
                } catch (Exception e) {
                    break;
                }
            }
        }
        return formatted;
    }

    public static String unmask(String source) {
        return source.replaceAll("[.]", "")
                .replaceAll("[-]", "")
                .replaceAll("[\\/]", "")
                .replaceAll("[(]", "")
                .replaceAll("[)]", "");
    }
}

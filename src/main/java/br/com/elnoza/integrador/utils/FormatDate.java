/*
 * Turns timestamp strings parsed with the pattern "yyyy-MM-dd hh:mm:ss.s" into display text. The
 * result is either day, month name and year, or a numeric date behind a prefix. A parse failure is
 * printed and yields an empty string.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;

import br.com.elnoza.integrador.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatDate {

    public static String format(Context context, String date){

        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.s");
        String dateRet = "";
        try {
            Date value = formatIn.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(value);

            // Calendar.MONTH is 0-based and indexes R.array.months directly, so the third month
            // picks entry 2. Day and year are not zero padded.
            dateRet = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " de " + getMes(context, cal.get(Calendar.MONTH)) + " de " + String.valueOf(cal.get(Calendar.YEAR));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateRet;
    }

    public static String formatEconomy(Context context, String date, String initPhrase){

        SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.s");
        String dateRet = "";
        try {
            Date value = formatIn.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(value);

            // Here the month is shifted by one for display, so day 5 of the third month gives
            // initPhrase + " - 5/3/" followed by the year.
            dateRet = initPhrase + " - " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/" + (cal.get(Calendar.MONTH)+1 ) + "/" + String.valueOf(cal.get(Calendar.YEAR));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateRet;
    }

    private static String getMes(Context context, int mes) {
        return context.getResources().getStringArray(R.array.months)[mes];
    }
}

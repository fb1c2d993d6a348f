/*
 * Runs on its own thread to turn a list of Day records into a JavaScript array literal of
 * [Date.UTC(...), close] points. When it is done, it signals by sending an empty Message to the
 * given Handler. run only calls transform, and the result is complete only once the closing
 * bracket is appended, so callers should read getJavascriptArray after the message arrives. The
 * element type of the list depends on indexType: for indicators it holds CustomObject items and
 * only the first one's days are used, and otherwise it holds Day items directly. Any exception
 * drops all points and the result becomes "[]".
 */
package br.com.elnoza.integrador.indexes.graphics;

import android.os.Handler;
import android.os.Message;

import br.com.elnoza.indfinanc.domain.CustomObject;
import br.com.elnoza.indfinanc.domain.Day;
import br.com.elnoza.integrador.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GraphTransformer extends Thread {

    private List<?> list;
    /**
     * Built by repeated string concatenation, starting from "[".
     */
    private String javascriptArray;
    private Handler handler;
    /**
     * Below 2, and only when indexType is not the indicators type, the points also carry an hour
     * and minute.
     */
    private int numeroDias;
    private int indexType;

    public GraphTransformer(List<?> items, Handler handler, int dias, int type) {
        list = items;
        this.handler = handler;
        numeroDias = dias;
        indexType = type;
    }

    public void run() {
        transform();
    }

    public void transform() {
        javascriptArray = "[";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
        	// For the indicators the points come from the days of the first CustomObject. Otherwise
        	// the list itself holds Day items, with the time of day for fewer than 2 days.
        	if(indexType == Constants.TYPE_INDICADORES)
        	{
        		 // An empty list makes get(0) throw, and the catch block below turns that into
        		 // "[]".
        		 for (int i = 0; i < ((CustomObject)list.get(0)).days.size(); i++) {
                     Day Dia = ((CustomObject)list.get(0)).days.get(i);

                     Date dateSince2000 = sdf.parse(Dia.date);
                     Calendar c = Calendar.getInstance();
                     c.setTime(dateSince2000);

                     // Calendar.MONTH is zero-based, as Date.UTC expects, so it is passed
                     // unchanged; a Day dated 15/03/2020 gives "[Date.UTC(2020,02,15),".
                     javascriptArray += "[Date.UTC(" + String.valueOf(c.get(Calendar.YEAR)) + "," + formatNumber(c.get(Calendar.MONTH)) + "," + formatNumber(c.get(Calendar.DAY_OF_MONTH)) + ")," ;
                     javascriptArray += formatDouble(Dia.close) + "],";
                 }
                 // Strips the comma after the last point; with no days nothing is stripped and the
                 // result ends up as "[]".
                 if (javascriptArray.endsWith(",")) javascriptArray = javascriptArray.substring(0, javascriptArray.length() - 1);
        	}
        	else if (numeroDias < 2) {
                javascriptArray = "[";
                for (int i = 0; i < list.size(); i++) {
                    Day Dia = (Day) list.get(i);

                    Date dateSince2000 = sdf.parse(Dia.date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(dateSince2000);

                    javascriptArray += "[Date.UTC(" + String.valueOf(c.get(Calendar.YEAR)) + "," + formatNumber(c.get(Calendar.MONTH)) + "," + formatNumber(c.get(Calendar.DAY_OF_MONTH)) + "," ;

                    // Dia.time is read by position: characters 0–1 as hours and 3–4 as minutes.
                    // Hours below 10 get 12 added, so "02:15" is emitted as "14,15".
                    int horas = Integer.parseInt(Dia.time.substring(0, 2));
                    if (horas < 10) {
                        horas = horas + 12;
                    }
                    javascriptArray += "" + horas + "," + Dia.time.substring(3, 5);
                    javascriptArray += ")," + formatDouble(Dia.close) + "],";
                }
                if (javascriptArray.endsWith(",")) javascriptArray = javascriptArray.substring(0, javascriptArray.length() - 1);
            } else {
                javascriptArray = "[";
                for (int i = 0; i < list.size(); i++) {
                    Day Dia = (Day) list.get(i);

                    Date dateSince2000 = sdf.parse(Dia.date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(dateSince2000);

                    javascriptArray += "[Date.UTC(" + String.valueOf(c.get(Calendar.YEAR)) + "," + formatNumber(c.get(Calendar.MONTH)) + "," + formatNumber(c.get(Calendar.DAY_OF_MONTH)) + ")," ;
                    javascriptArray += formatDouble(Dia.close) + "],";
                }
                if (javascriptArray.endsWith(",")) javascriptArray = javascriptArray.substring(0, javascriptArray.length() - 1);
            }
        } catch(Exception e) {
            // Any parse, cast or index failure discards the partial text, and the Handler is still
            // notified below.
            e.printStackTrace();
            javascriptArray = "[";
        }
        javascriptArray = javascriptArray + "]";
        handler.sendMessage(new Message());
    }

    /**
     * Right-pads the decimal text with zeros to at least 9 characters, so 12.5 becomes
     * "12.500000"; longer text is returned unchanged.
     */
    private String formatDouble(double number) {
        String doub = String.valueOf(number);

        while (doub.length() < 9) {
            doub += "0";
        }
        return doub;
    }


    /**
     * Left-pads single-digit values to two characters, so 5 becomes "05" and 11 stays "11".
     */
    private String formatNumber(int number) {
        if (number < 10) {
            return "0" + String.valueOf(number);
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Null until transform has run.
     */
    public String getJavascriptArray() {
        return javascriptArray;
    }
}

/*
 * Static helpers for string and digit work: taking the last five characters of a serial, splitting
 * the current UTC day of the month into two digit strings, and computing a weighted modulo-11
 * check digit.
 */
package br.com.elnoza.integrador.easyphone.configs;

import java.util.Calendar;
import java.util.TimeZone;

public class EasyPhoneUtils {

    public static String getSub5NumSerie(String serialNumber) {
        // Needs at least five characters; a shorter string makes substring throw
        // StringIndexOutOfBoundsException.
        return serialNumber.substring(serialNumber.length()-5);
    }

    /**
     * Day 7 becomes "07" and yields {"0","7"}. Day 15 becomes "015", is trimmed to "15" and yields
     * {"1","5"}.
     */
    public static String[] splitCurrentDay() {
        int day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
        String dayS = "0" + day;
        dayS = dayS.substring(dayS.length() - 2);
        return new String[]{dayS.substring(0, 1), dayS.substring(1, 2)};
    }

    /**
     * For "12": 2*2 + 1*3 = 7, times 10 is 70, and 70 % 11 = 4, so 4 is returned. A remainder of 0
     * or 10 returns caso01 instead.
     */
    public static int mod11(String data, int caso01) {
        int index = data.length() -1;
        int D1 = 2;
        int soma = 0;
        int termo;
        // weights cycle 2..9 from the rightmost digit
        for (int i = index; i >= 0; i--, D1++){
            termo = digito(data, i);
            termo *= D1;
            soma += termo;
            // Setting 1 here lets the loop's D1++ restart the weight at 2 after 9.
            if (D1 >= 9)
                D1 = 1;
        }
        soma *= 10;
        int resto = soma % 11;
        return ((resto == 0) || (resto == 10)) ? caso01 : resto;
    }

    public static int digito(String string, int index) {
        return string.charAt(index) - '0';
    }
}

/*
 * Static helpers that read a raw resource into a byte array, convert integer cents to and from
 * Brazilian currency text, parse GMT timestamps, and map between boolean and byte arrays. The
 * methods share no state.
 */
package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidUtility {

	public static byte[] readByte(int id, Context aContext){

		byte[] buffer = null;
		// The descriptor is opened only to learn the resource length, which sizes the buffer, and
		// it is closed before the stream is opened.
		AssetFileDescriptor afd = aContext.getResources().openRawResourceFd(id);
		long size = afd.getLength();


		buffer = new byte[(int) size];
		try {
			afd.close();
			InputStream in = aContext.getResources().openRawResource(id);
			try {
				in.read(buffer);
			} finally {
				in.close();
			}
			return buffer;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only after a caught exception, and the buffer sized above is still
		// returned.
		return buffer;
	}

	public static String formatMoeda(int value){
		NumberFormat nf = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

		// The value is in cents, so 123456 becomes 1234.56 and is formatted with the pt-BR
		// currency format.
		return nf.format(value / 100.0);
	}

	public static  int decodeMoeda(String valorComMoeda){

			// Drops the first two characters, removes '.' thousands separators and turns the ','
			// decimal mark into '.', so "R$1.234,56" gives 1234.56. Rounding then yields 123456
			// cents.
			double valorFloat = Double.valueOf(String.valueOf(valorComMoeda.subSequence(2, valorComMoeda.length())).replace(".","").replace(',','.'));
			int valor = (int) Math.round(valorFloat * 100);
			return valor;
	}

	public static Date GMTToDate(String data){

		String gmtFormat = "dd-MMM-yyyy HH:mm:ss";
		Date dateParsed = null;

		SimpleDateFormat sdf = new SimpleDateFormat(gmtFormat);
		// Parsing uses GMT, so the result does not depend on the device time zone. Month
		// abbreviations follow the default locale, and null is returned when the text does not
		// match.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			dateParsed = sdf.parse(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateParsed;

	}

	/**
	 * Converter boolean value to byte. True is output as trueValue, false is output as falseValue.
	 *
	 * @param arr boolean array
	 * @return byte array
	 */
	public static byte[] booleanArrayToByteArray(boolean[] arr, byte trueValue, byte falseValue) {
		if (arr == null) {
			return null;
		} else {
			byte[] result = new byte[arr.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = arr[i] ? trueValue : falseValue;
			}
			return result;
		}
	}

	/**
	 * Converter byte value to boolean.
	 *
	 * @param arr byte array
	 * @return boolean array
	 */
	public static boolean[] byteArrayToBooleanArray(byte[] arr, byte trueValue) {
		if (arr == null) {
			return null;
		} else {
			boolean[] result = new boolean[arr.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = arr[i] == trueValue;
			}
			return result;
		}
	}
}

/*
 * Trims, left-pads with zeros to size, then keeps the rightmost size characters.
 */
package br.com.quatelio.bank.util;

public class Paddings {
	public static String zero(String str, int size){
		String s = str.trim();
		while(s.length() < size){
			s = "0"+s;
		}
		return s.substring(s.length() - size);
	}
}

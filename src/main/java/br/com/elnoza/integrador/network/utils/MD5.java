/*
 * Returns the MD5 digest of a string's default-charset bytes as lowercase hex, or an empty string
 * if hashing fails.
 */
package br.com.elnoza.integrador.network.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
	public static String encode(String sStringToEncode){
		String sReturn = "";
		try {

		    MessageDigest md = MessageDigest.getInstance("MD5");
		    BigInteger number = new BigInteger(1,md.digest(sStringToEncode.getBytes()));
		    sReturn = number.toString(16);
		    if(sReturn.length() > 0){
		    	// toString(16) drops leading zeros; a digest starting 0x0A yields 31 digits and
		    	// gets one 0 prepended.
		    	int i = 0, iPreencher = 32 - sReturn.length();
		    	while(i < iPreencher){
		    		sReturn = "0"+sReturn;
		    		i++;
		    	}
		    	
		    }

		} catch (Exception e) {
		    e.printStackTrace();
		}		
		return sReturn;
	}
}

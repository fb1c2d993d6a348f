/*
 * Splits a string on one delimiter character, handing out tokens in order through a shared
 * position cursor; adjacent delimiters give empty tokens.
 */
package br.com.quatelio.util;

/**
 * Classe para apoio ao manuseio de strings
 */
public class StringTokenizer {

	int position;

	private char delim;
	private String token;
	private String stringIn;



	public boolean hasMoreTokens() {
		if (position <= stringIn.length() - 1)
			return true;
		else
			return false;
	}

	/**
	 * Consumes the delimiter it stops on, so "a," yields only "a" before hasMoreTokens turns
	 * false.
	 */
	public String nextToken() {
		boolean pronto = false;
		token = "";

		while (!pronto && position < stringIn.length()) {
			if (stringIn.charAt(position) == delim) {
				pronto = true;
				position++;
			} else {
				token = token + stringIn.charAt(position);
				position++;
			}
		}
		return token;
	}

	public StringTokenizer(String data, char del) {
		stringIn = data;
		delim = del;
		position = 0;
	}
}

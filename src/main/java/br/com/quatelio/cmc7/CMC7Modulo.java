/*
 * Computes a modulo-10 check digit over a digit string, doubling every other digit starting from
 * the rightmost one.
 */
package br.com.quatelio.cmc7;

public class CMC7Modulo {

	public static int mod10(String data) {
		int base = 2, soma = 0, resto, termo;

		for (int i = data.length() - 1; i >= 0; i--) {

			termo = data.charAt(i) - '0';
			if (termo < 0 || termo > 9) {
				throw new NumberFormatException("Not a number: " + data);
			}

			termo *= base;
			if (termo > 9) {
				termo -= 9;
			}

			soma += termo;

			if (base == 2) base = 1;
			else base = 2;
		}

		resto = soma % 10;
		// For example, "1" doubles to 2, so the result is 10 - 2 = 8; an empty string gives 0.
		return resto != 0 ? (10 - resto) : 0;
	}
}

/*
 * Check-digit arithmetic where mod10 and mod11 weight digits from the right. digitAt does not
 * validate its input, so BarcodeCheck runs check first.
 */
package br.com.quatelio.barcode.boleto;

public class Modulo {

	public static int mod10(String data) {
		int base = 2, soma = 0;
		int termo;
		for (int i = data.length() - 1; i >= 0; i--) {
			termo = digitAt(data, i);
			// The weights 2,1 alternate from the right; subtracting 9 equals summing the product's
			// digits, so 8*2=16 becomes 7.
			if ((termo *= base) > 9) {
				termo -= 9;
			}
			soma += termo;
			base = base == 2 ? 1 : 2;
		}
		int resto = soma % 10;
		return resto != 0 ? 10 - resto : 0;
	}

	public static int mod11(String data, int caso01) {
		int base = 2, soma = 0;
		for (int i = data.length() - 1; i >= 0; i--) {
			soma += digitAt(data, i) * base;
			if (++base >= 10) base = 2;
		}
		int resto = soma % 11;
		// Remainders 0 and 1 would give 11 or 10, so they map to caso01 instead.
		return resto != 0 && resto != 1 ? 11 - resto : caso01;
	}

	public static int digitAt(String string, int index) {
		return string.charAt(index) - '0';
	}

	public static boolean check(String string, int length) {
		boolean result = false;

		if (string != null && string.length() == length) {
			for (int i = 0, len = string.length(); i < len; i++) {
				int d = digitAt(string, i);
				if (d < 0 || d > 9) {
					return result;
				}
			}

			result = true;
		}

		return result;
	}
}

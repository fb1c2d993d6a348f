/*
 * Validates the check digit of a 44-digit barcode using boleto.Modulo.
 */
package br.com.quatelio.barcode.boleto;

public class BarcodeCheck {

	private BarcodeCheck() {

	}

	public static boolean checkDigit(String itf44) {
		boolean result = false;

		if (Modulo.check(itf44, 44)) {
			String dados;
			int digitoLido;
			int digitoCalculado;

			// With a leading 8, the check digit is at index 3 and index 2 picks the algorithm: 6
			// or 7 use mod10, 8 or 9 use mod11 with 0, and anything else is false. Otherwise the
			// check digit is at index 4 and uses mod11 with 1.
			if (Modulo.digitAt(itf44, 0) == 8) {
				dados = itf44.substring(0, 3) + itf44.substring(4, 44);
				digitoLido = Modulo.digitAt(itf44, 3);
				switch (Modulo.digitAt(itf44, 2)) {
				case 6:
				case 7:
					digitoCalculado = Modulo.mod10(dados);
					break;
				case 8:
				case 9:
					digitoCalculado = Modulo.mod11(dados, 0);
					break;
				default:
					return result;
				}
			} else {
				dados = itf44.substring(0, 4) + itf44.substring(5, 44);
				digitoLido = Modulo.digitAt(itf44, 4);
				digitoCalculado = Modulo.mod11(dados, 1);
			}

			if (digitoCalculado == digitoLido) {
				result = true;
			}
		}

		return result;
	}

}

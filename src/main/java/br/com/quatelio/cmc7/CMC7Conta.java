/*
 * Splits a ten-character account field into a bank-specific significant part and the characters
 * around it, using a {start, length} range chosen by bank code. extras returns the outside
 * characters, valorReal the inside ones, and criarConta replaces the inside part with another
 * number left-padded with zeros.
 */
package br.com.quatelio.cmc7;

public class CMC7Conta {

	private String original = null;
	/**
	 * Holds the {start, length} of the significant digits, or null when the constructor rejected
	 * its input.
	 */
	private int[] rangeOriginal = null;

	public CMC7Conta(String conta, String banco) {

		// Only a non-null ten-character conta with a three-character banco is stored; otherwise
		// both fields stay null and extras, valorReal and criarConta return null.
		if ((conta != null) & (banco != null) && (conta.length() == 10) && (banco.length() == 3)) {
			this.original = conta;
			this.rangeOriginal = range(banco);
		}
	}

	public CMC7Conta(CMC7 cmc7) {
		this(cmc7.getConta(), cmc7.getBanco());
	}

	/**
	 * Retorna os caracteres da conta original que ficam fora do intervalo
	 * significativo do banco.
	 * 
	 * @return dado extra presente no campo, ou null
	 */
	public String extras() {

		int[] rangeAntes, rangeDepois;

		String s = null;

		// For bank "341" the range is {4, 6}, so rangeAntes is {0, 4} and rangeDepois is {10, 0},
		// and "1234567890" yields "1234"; the default range {0, 10} yields null.
		if (rangeOriginal != null && rangeOriginal[1] <= 10 && rangeOriginal[1] != 0) {

			rangeAntes = new int[] { 0, rangeOriginal[0] };
			rangeDepois = new int[] { rangeOriginal[0] + rangeOriginal[1], 10 - (rangeOriginal[0] + rangeOriginal[1]) };

			if (rangeAntes[1] > 0 && rangeDepois[1] > 0) {
				s = new StringBuilder(original.substring(rangeAntes[0], rangeAntes[0] + rangeAntes[1]))
						.append(original.substring(rangeDepois[0], rangeDepois[0] + rangeDepois[1])).toString();
			}

			else if (rangeAntes[1] > 0) {
				s = original.substring(rangeAntes[0], rangeAntes[0] + rangeAntes[1]);
			}

			else if (rangeDepois[1] > 0) {
				s = original.substring(rangeDepois[0], rangeDepois[0] + rangeDepois[1]);
			}

		}

		return s;
	}

	public String valorReal() {

		// For bank "001" with range {2, 8} and "1234567890", this returns "34567890"; banks not in
		// the table return the whole field.
		return rangeOriginal == null || rangeOriginal[1] > 10 || rangeOriginal[1] == 0 ? null : original.substring(
				rangeOriginal[0], rangeOriginal[0] + rangeOriginal[1]);
	}

	public String criarConta(String outraConta) throws Exception {

		int rangeAntes[], rangeDepois[];

		if (rangeOriginal == null || rangeOriginal[1] > 10 || rangeOriginal[1] == 0) {
			return null;
		}

		rangeAntes = new int[] { 0, rangeOriginal[0] };
		rangeDepois = new int[] { rangeOriginal[0] + rangeOriginal[1], 10 - (rangeOriginal[0] + rangeOriginal[1]) };

		final int totalLength = rangeAntes[1] + rangeDepois[1] + outraConta.length();

		if (totalLength > 10) {
			throw new Exception("Invalid length (!= 10): " + totalLength);
		}

		else if (totalLength < 10) {

			// For example, with bank "341", original "1234567890" and outraConta "55", the total
			// is 4 + 0 + 2 = 6, so four zeros give "000055", and the prefix then gives
			// "1234000055".
			int dif = 10 - totalLength;
			StringBuilder padding = new StringBuilder();

			for (int i = 0; i < dif; i++) {
				padding.append('0');
			}
			padding.append(outraConta);

			outraConta = padding.toString();
		}

		if (rangeAntes[1] > 0 && rangeDepois[1] > 0) {
			outraConta = new StringBuilder(original.substring(rangeAntes[0], rangeAntes[0] + rangeAntes[1])).append(outraConta)
					.append(original.substring(rangeDepois[0], rangeDepois[0] + rangeDepois[1])).toString();
		} else if (rangeAntes[1] > 0) {
			outraConta = new StringBuilder(original.substring(rangeAntes[0], rangeAntes[0] + rangeAntes[1])).append(outraConta).toString();
		} else if (rangeDepois[1] > 0) {
			outraConta = new StringBuilder(outraConta).append(original.substring(rangeDepois[0], rangeDepois[0] + rangeDepois[1])).toString();
		}

		return outraConta;
	}

	// Intervalo {início, tamanho} da parte significativa da conta, por banco.
	private int[] range(String banco) {
		// Every listed range ends at position 10, so the suffix after the significant part is
		// empty for all of them.
		int[] range = null;

		if ("001".equals(banco)) {
			range = new int[] { 2, 8 };
		} else if ("033".equals(banco)) {
			range = new int[] { 2, 8 };
		} else if ("237".equals(banco)) {
			range = new int[] { 3, 7 };
		} else if ("341".equals(banco)) {
			range = new int[] { 4, 6 };
		} else if ("356".equals(banco)) {
			range = new int[] { 3, 7 };
		} else if ("409".equals(banco)) {
			range = new int[] { 3, 7 };
		} else {
			// igualar com o campo original, sempre
			range = new int[] { 0, 10 };
		}

		return range;
	}

}

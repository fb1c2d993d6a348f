/*
 * Represents a monetary amount as separate whole and cents parts, built either from those parts or
 * from typed text, and formats it as grouped text with a comma decimal or as a dot-decimal string.
 */
package br.com.elnoza.integrador.account.access.depositocheque.dados;

import java.io.Serializable;

public class ChequeValor implements Serializable {

	private static final long serialVersionUID = 3215573393258753423L;
	
	private int valorInteiro = 0;
	private int valorCentavos = 0;

	public ChequeValor(int valorInteiro, int valorCentavos) {
		this.valorInteiro = valorInteiro;
		this.valorCentavos = valorCentavos;
	}

	/**
	 * Strips every '.' and ',' and reads the remaining digits as a total in cents: "1.234,56"
	 * becomes "123456", giving 1234 and 56; null, unparseable text or a number beyond int range
	 * gives zero.
	 */
	public ChequeValor(String valor) {
		int iValor = 0;
		String sValor = "0";
		try {
			if (valor != null) {
				sValor = valor.replace('.', ',').replaceAll(",", "");
			}
			iValor = Integer.parseInt(sValor);
		} catch (Exception e) {
			iValor = 0;
		}

		this.valorInteiro = iValor / 100;
		this.valorCentavos = iValor % 100;
	}

	public void setValorInteiro(int valorInteiro) {
		this.valorInteiro = valorInteiro;
	}

	public int getValorInteiro() {
		return this.valorInteiro;
	}

	/**
	 * Values outside 0..99 are ignored silently, leaving the previous cents.
	 */
	public void setValorCentavos(int centavos) {
		if (centavos >= 0 && centavos < 100)
			this.valorCentavos = centavos;
	}

	public int getValorCentavos() {
		return this.valorCentavos;
	}

	public String valorEmReais() {
		return "R$ " + this.toString();
	}

	/**
	 * For example, 1234 and 5 give "1234.05".
	 */
	public String valorJs() {
		return String.format("%d.%02d", this.valorInteiro, this.valorCentavos);
	}

	@Override
	public String toString() {
		// Groups the whole part in threes from the right: 1234567 with 5 cents gives ",05", then
		// ".567", then ".234", then "1", producing "1.234.567,05".
		int copiaValorInteiro = valorInteiro;
		StringBuilder sb = new StringBuilder();
		sb.insert(0, String.format(",%02d", valorCentavos % 100));
		while (copiaValorInteiro / 1000 != 0) {
			sb.insert(0, String.format(".%03d", copiaValorInteiro % 1000));
			copiaValorInteiro /= 1000;
		}
		sb.insert(0, copiaValorInteiro);
		return sb.toString();
	}

}

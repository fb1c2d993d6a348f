/*
 * Checks a parsed CMC7: the typification must be 5 to 9, and each band's check digit must equal
 * CMC7Modulo.mod10 of that band's fields.
 */
package br.com.quatelio.cmc7;

public class CMC7Validador {
	
	public static boolean valido(CMC7 cmc7) {
		return tipificacaoValida(cmc7) && digitosValidos(cmc7);
	}
	
	public static boolean tipificacaoValida(CMC7 cmc7) {
		// Non-numeric typification makes parseInt throw NumberFormatException instead of returning
		// false.
		int tipificacao = Integer.parseInt(cmc7.getTipificacao());
		return tipificacao >= 5 && tipificacao <= 9;
	}
	
	public static boolean digitosValidos(CMC7 cmc7) {
		return banda1Valida(cmc7) && banda2Valida(cmc7) && banda3Valida(cmc7);
	}
	
	public static boolean banda1Valida(CMC7 cmc7) {
		return banda1Digito(cmc7) == cmc7.getDv1();
	}
	
	public static boolean banda2Valida(CMC7 cmc7) {
		return banda2Digito(cmc7) == cmc7.getDv2();
	}
	
	public static boolean banda3Valida(CMC7 cmc7) {
		return banda3Digito(cmc7) == cmc7.getDv3();
	}
	
	public static int banda1Digito(CMC7 cmc7) {
		String dados = "" + cmc7.getBanco() + cmc7.getAgencia();
		return CMC7Modulo.mod10(dados);
	}
	
	public static int banda2Digito(CMC7 cmc7) {
		// Compensation, cheque and typification are joined in this order, so reordering them
		// changes the digit.
		String dados = "" + cmc7.getCompensacao() + cmc7.getCheque() + cmc7.getTipificacao();
		return CMC7Modulo.mod10(dados);
	}
	
	public static int banda3Digito(CMC7 cmc7) {
		String dados = cmc7.getConta();
		return CMC7Modulo.mod10(dados);
	}
	
}

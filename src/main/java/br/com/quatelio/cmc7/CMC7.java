package br.com.quatelio.cmc7;

import java.io.Serializable;

/**
 * Representação de um código CMC7, com suas 3 bandas. Validação independente do
 * instanciamento da classe pode ser efetuada com {@link CMC7Validador}.
 */
public class CMC7 implements Serializable {

	private static final long serialVersionUID = 1L;

	public final static int NUM_CHARS = 30;

	public final static int BANDA1_LENGTH = 8;
	public final static int BANDA2_LENGTH = 10;
	public final static int BANDA3_LENGTH = 12;
	public final static int BANCO_LENGTH = 3;
	public final static int AGENCIA_LENGTH = 4;
	public final static int COMPENSACAO_LENGTH = 3;
	public final static int NUM_CHEQUE_LENGTH = 6;
	public final static int TIPIFICACAO_LENGTH = 1;
	public final static int CONTA_LENGTH = 10;

	private String banco;
	private String agencia;
	private String compensacao;
	private String cheque;
	private String tipificacao;
	private String conta;
	private int dv1;
	private int dv2;
	private int dv3;

	private boolean banda1ok = false;
	private boolean banda2ok = false;
	private boolean banda3ok = false;
	private boolean tipificacaoOk = false;

	/**
	 * Accepts 32 characters with the bands split by single spaces, or 30 contiguous characters cut
	 * 8/10/12. Any other length throws IllegalArgumentException.
	 */
	public CMC7(String cmc7) throws IndexOutOfBoundsException {

		String bandas[] = null;

		// há um espaço entre banda 1 e banda 2, e outro entre banda 2 e banda
		// 3.
		if (cmc7.length() == NUM_CHARS + 2) {
			// Spaces anywhere else change the number of parts, and indexing bandas below then
			// throws.
			bandas = cmc7.split(" ");
		}
		else if (cmc7.length() == NUM_CHARS) {
			bandas = new String[] { cmc7.substring(0, BANDA1_LENGTH),
					cmc7.substring(BANDA1_LENGTH, BANDA1_LENGTH + BANDA2_LENGTH),
					cmc7.substring(BANDA1_LENGTH + BANDA2_LENGTH) };
		}

		if (bandas == null) {
			throw new IllegalArgumentException("Invalid string size");
		}

		inicializacao(bandas[0], bandas[1], bandas[2]);
	}

	/**
	 * Constrói um CMC7, com os códigos das 3 bandas.
	 * 
	 * @param banda1
	 *            com os 3 primeiros caracteres integrando o código de banco, os
	 *            4 seguintes com o código de agência e o caractere final com um
	 *            dígito de verificação do CMC7.
	 * @param banda2
	 *            com os 3 primeiros caracteres integrando o código de
	 *            compensação, os 6 seguintes com o número do cheque e o último
	 *            com a tipificação.
	 * @param banda3
	 *            com o primeiro caractere com um dígito de verificação, os 10
	 *            seguintes com a conta e o último com outro dígito de
	 *            verificação.
	 */
	public CMC7(String banda1, String banda2, String banda3) throws IndexOutOfBoundsException {
		inicializacao(banda1, banda2, banda3);
	}

	/**
	 * @param banco
	 *            0-2
	 * @param agencia
	 *            0-3
	 * @param conta
	 *            0-9
	 * @param compensacao
	 *            0-2
	 * @param tipificacao
	 *            0
	 * @param numCheque
	 *            0-5
	 */
	public CMC7(String banco, String agencia, String conta, String compensacao, String tipificacao, String numCheque) {

		boolean bcoOk, agOk, ctaOk, compOk, tipOk, chequeOk;

		bcoOk = (banco.length() == BANCO_LENGTH);
		agOk = (agencia.length() == AGENCIA_LENGTH);
		ctaOk = (conta.length() == CONTA_LENGTH);
		compOk = (compensacao.length() == COMPENSACAO_LENGTH);
		tipOk = (tipificacao.length() == TIPIFICACAO_LENGTH);
		chequeOk = (numCheque.length() == NUM_CHEQUE_LENGTH);

		// If any length is off, nothing is assigned: fields stay null, digits stay 0 and every
		// flag stays false, and no exception is thrown.
		if (bcoOk && agOk && ctaOk && compOk && tipOk && chequeOk) {

			// Parsing and re-padding keep each width but throw NumberFormatException on
			// non-digits. The conta is parsed as a long, so all ten digits fit.
			this.banco = String.format("%03d", Integer.parseInt(banco));
			this.agencia = String.format("%04d", Integer.parseInt(agencia));
			this.compensacao = String.format("%03d", Integer.parseInt(compensacao));
			this.cheque = String.format("%06d", Integer.parseInt(numCheque));
			this.tipificacao = String.format("%01d", Integer.parseInt(tipificacao));
			this.conta = String.format("%010d", Long.parseLong(conta));

			// The digits are set before validation, since each validator receives this object.
			dv1 = CMC7Validador.banda1Digito(this);
			dv2 = CMC7Validador.banda2Digito(this);
			dv3 = CMC7Validador.banda3Digito(this);

			banda1ok = CMC7Validador.banda1Valida(this);
			banda2ok = CMC7Validador.banda2Valida(this);
			banda3ok = CMC7Validador.banda3Valida(this);

			tipificacaoOk = CMC7Validador.tipificacaoValida(this);
		}
	}

	public CMC7(String bandas[]) throws IndexOutOfBoundsException {
		inicializacao(bandas[0], bandas[1], bandas[2]);
	}

	/**
	 * The bands need at least 8, 10 and 12 characters, or substring throws; any extra characters
	 * are ignored. Calling this again replaces every field and flag.
	 */
	public void inicializacao(String banda1, String banda2, String banda3) throws IndexOutOfBoundsException {
		banco = banda1.substring(0, 3);
		agencia = banda1.substring(3, 7);

		compensacao = banda2.substring(0, 3);
		cheque = banda2.substring(3, 9);
		tipificacao = banda2.substring(9, 10);

		conta = banda3.substring(1, 11);

		// dv1 comes from the first character of band 3 and dv2 from the last of band 1. toString
		// and toStringArray write them back in those same places.
		dv1 = Integer.parseInt(banda3.substring(0, 1));
		dv2 = Integer.parseInt(banda1.substring(7, 8));
		dv3 = Integer.parseInt(banda3.substring(11, 12));

		banda1ok = CMC7Validador.banda1Valida(this);
		banda2ok = CMC7Validador.banda2Valida(this);
		banda3ok = CMC7Validador.banda3Valida(this);

		tipificacaoOk = CMC7Validador.tipificacaoValida(this);
	}

	/**
	 * Retorna o número do banco do CMC7
	 * 
	 * @return banco
	 */
	public String getBanco() {
		return banco;
	}

	public String getAgencia() {
		return agencia;
	}

	public String getCompensacao() {
		return compensacao;
	}

	public String getCheque() {
		return cheque;
	}

	public String getTipificacao() {
		return tipificacao;
	}

	public String getConta() {
		return conta;
	}

	/**
	 * Retorna o dígito de validação da banda 1
	 * 
	 * @return dígito
	 */
	public int getDv1() {
		return dv1;
	}

	/**
	 * Retorna o dígito de validação da banda 2
	 * 
	 * @return dígito
	 */
	public int getDv2() {
		return dv2;
	}

	/**
	 * Retorna o dígito de validação da banda 3
	 * 
	 * @return dígito
	 */
	public int getDv3() {
		return dv3;
	}

	public boolean isBanda1ok() {
		return banda1ok;
	}

	public boolean isBanda2ok() {
		return banda2ok;
	}

	public boolean isBanda3ok() {
		return banda3ok;
	}

	public boolean isTipificacaoOk() {
		return tipificacaoOk;
	}

	/**
	 * Counts bands only, from 0 to 3; tipificacao is left out.
	 */
	public int numBandasOk() {
		int ok = 0;

		if (banda1ok) ok++;
		if (banda2ok) ok++;
		if (banda3ok) ok++;

		return ok;
	}

	public boolean valido() {
		return (banda1ok && banda2ok && banda3ok && tipificacaoOk);
	}

	public String[] toStringArray() {

		// After a rejected six-argument construction the fields are null and appear as the text
		// "null".
		String banda1 = new StringBuilder(String.valueOf(banco)).append(agencia).append(dv2).toString();
		String banda2 = new StringBuilder(String.valueOf(compensacao)).append(cheque).append(tipificacao).toString();
		String banda3 = new StringBuilder(String.valueOf(dv1)).append(conta).append(dv3).toString();

		return new String[] { banda1, banda2, banda3 };
	}

	/**
	 * Controls add '!' before and after band 1, '^' after band 2 and '/' after band 3, the
	 * CMC7StringParser defaults. Without them the 32-character result is accepted by the String
	 * constructor.
	 */
	public String toString(boolean includeControls) {
		StringBuffer buffer = new StringBuffer();

		if (includeControls) buffer.append('!');
		buffer.append(banco).append(agencia).append(dv2);
		if (includeControls) buffer.append('!');
		buffer.append(" ");

		buffer.append(compensacao).append(cheque).append(tipificacao);
		if (includeControls) buffer.append('^');
		buffer.append(" ");

		buffer.append(dv1).append(conta).append(dv3);
		if (includeControls) buffer.append('/');

		return buffer.toString();
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * equals and hashCode both follow toString(false), so the validity flags play no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CMC7) {
			return toString().equals(obj.toString());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}

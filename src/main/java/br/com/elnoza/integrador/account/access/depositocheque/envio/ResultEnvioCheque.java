/*
 * Value object pairing a cheque's CMC7 with a result code and message. Code 0 is success and codes
 * 91 to 100 are local errors, but parseResponse stores any integer the server returns, so server
 * codes share this range.
 */
package br.com.elnoza.integrador.account.access.depositocheque.envio;

public class ResultEnvioCheque {
	public static final int SUCESSO = 0;
	public static final int ERROR_GEN_SHA256 = 91;
	public static final int ERROR_CMC7_POST_HTTP = 92;
	public static final int ERROR_CMC7_NOT_FOUND = 93;
	public static final int ERROR_INVALID_PARAM_CMC7 = 94;
	public static final int ERROR_INVALID_PARAM_CTRL = 95;
	public static final int ERROR_INVALID_PARAM_NUMENVELOPE = 96;
	public static final int ERROR_INVALID_FEBRABAN_IMG_FRENTE = 97;
	public static final int ERROR_INVALID_RESP_MSG = 98;
	public static final int ERROR_SYSTEM = 99;
	public static final int ERROR_INVALID_FEBRABAN_IMG_VERSO = 100;
	
	private String cmc7;
	private int cod;
	private String message;

	/**
	 * The argument order is cmc7, code, message. Batch-level results use "" as the CMC7.
	 */
	public ResultEnvioCheque(String cmc7, int cod, String message) {
		this.cod = cod;
		this.message = message;
		this.cmc7 = cmc7;
	}
	
	public String getCmc7() {
		return cmc7;
	}

	public void setCmc7(String cmc7) {
		this.cmc7 = cmc7;
	}

	public int getCod() {
		return cod;
	}
	public void setCod(int cod) {
		this.cod = cod;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
}

/*
 * Checked exception of the RSA classes, holding a message, a cause or, when built with no
 * argument, a fixed default message.
 */
package br.com.elnoza.integrador.utils.encripty.rsa.exception;

public class RSAException extends Exception {

	private static final long serialVersionUID = 6298036556248681541L;

	public RSAException(String e) {
		super(e);
	}

	public RSAException() {
		this("RSAException error");
	}

	public RSAException(Throwable e) {
		super(e);
	}
}

/*
 * Checked exception that carries either a message or a cause; the no-argument form uses a fixed
 * message.
 */
package br.com.elnoza.integrador.exception;

public class SHAException extends Exception {

	private static final long serialVersionUID = -2949719674380328690L;

	public SHAException(String exception) {
		super(exception);
	}
	
	public SHAException(Throwable cause) {
		super(cause);
	}
	
	public SHAException() {
		super("AESException error");
	}
}

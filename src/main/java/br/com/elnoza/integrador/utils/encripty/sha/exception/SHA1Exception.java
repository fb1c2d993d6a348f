/*
 * Checked exception of the AES helper, holding a message, a cause or, when built with no argument,
 * a fixed default message.
 */
package br.com.elnoza.integrador.utils.encripty.sha.exception;

public class SHA1Exception extends Exception {
    private static final long serialVersionUID = -2949719674380328690L;

    public SHA1Exception(String msg) {
        super(msg);
    }
    public SHA1Exception(Throwable th) {
        super(th);
    }

    public SHA1Exception() {
        super("AESException error");
    }
}

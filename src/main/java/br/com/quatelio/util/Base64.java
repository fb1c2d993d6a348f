package br.com.quatelio.util;

/**
 * Base64 padrão (RFC 4648, sem quebras de linha), pela implementação da plataforma.
 */
public class Base64 {

	public static byte[] encode(final byte[] dados) {
		return android.util.Base64.encode(dados, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IllegalArgumentException se o texto não é Base64 válido.
	 */
	public static byte[] decode(final String texto) {
		if (!texto.matches("[A-Za-z0-9+/=\\s]*")) {
			throw new IllegalArgumentException("Base64 inválido");
		}
		return android.util.Base64.decode(texto, android.util.Base64.DEFAULT);
	}
}

package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Obtém do servidor o nonce da sessão e o complemento de URL que a identifica.
 */
public interface NonceProvider {

	SessionData get() throws Exception;
}

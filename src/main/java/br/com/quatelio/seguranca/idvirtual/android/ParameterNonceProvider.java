/*
 * Wraps a caller-supplied nonce in a SessionData with an empty URL complement, converting it to
 * bytes with the platform default charset; null or empty input makes get() throw
 * IllegalArgumentException.
 */
package br.com.quatelio.seguranca.idvirtual.android;

import br.com.quatelio.seguranca.idvirtual.common.NonceProvider;
import br.com.quatelio.seguranca.idvirtual.common.SessionData;

public class ParameterNonceProvider implements NonceProvider {
	private String nonce;
	
	public ParameterNonceProvider(String nonce) {
		this.nonce = nonce;
	}


	@Override
	public SessionData get() throws Exception {
		if (nonce == null || nonce == "" || nonce.equalsIgnoreCase("")) {
			throw new IllegalArgumentException("Nonce parameter is empty or null.");
		}
		
		SessionData sessionData = new SessionData();
		sessionData.setUrlComplement("");
		sessionData.setNonce(nonce.getBytes());
		
		return sessionData;		
	}
}

package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Dados de uma sessão: o nonce fornecido pelo servidor e o complemento de URL.
 */
public class SessionData {
	private byte[] nonce;
	private String urlComplement;

	public byte[] getNonce() {
		return nonce;
	}

	public void setNonce(byte[] nonce) {
		this.nonce = nonce;
	}

	public String getUrlComplement() {
		return urlComplement;
	}

	public void setUrlComplement(String urlComplement) {
		this.urlComplement = urlComplement;
	}
}

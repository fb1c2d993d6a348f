package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Guarda o identificador do dispositivo móvel entre execuções.
 */
public interface PersistenceProvider {

	/** O identificador guardado, ou null se ainda não há. */
	byte[] getMobileId();

	void setMobileId(byte[] mobileId);
}

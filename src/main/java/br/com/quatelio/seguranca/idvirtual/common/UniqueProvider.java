package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Fornece o identificador único (8 bytes) de um novo identificador de dispositivo.
 */
public interface UniqueProvider {

	byte[] GetId() throws Exception;
}

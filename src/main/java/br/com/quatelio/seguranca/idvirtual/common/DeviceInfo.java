package br.com.quatelio.seguranca.idvirtual.common;

/**
 * Interface genérica que representa as informações do equipamento
 */
public interface DeviceInfo {
	/**
	 * This interface fixes no length for any returned array.
	 */
	public byte[] getUniqueId();
	public byte[] getModel();
	public byte[] getOsVersion();
	public byte[] getGpsOrWifi();
	public byte getIdSistema();
}

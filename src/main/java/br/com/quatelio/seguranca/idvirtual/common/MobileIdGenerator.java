package br.com.quatelio.seguranca.idvirtual.common;

import java.io.ByteArrayInputStream;

import unnamed.Sha1Digest;

/**
 * Gera o identificador do dispositivo móvel para uma sessão.
 * <p>
 * O identificador ({@link MobileId}) é criado uma vez, com o único do {@link UniqueProvider} e
 * os dados de {@link DeviceInfo}, e guardado pelo {@link PersistenceProvider}; depois é
 * reusado. Em cada geração recebe os dados de wi-fi/GPS atuais e o hash SHA-1 do nonce da
 * sessão seguido do identificador com o hash zerado, e é entregue ao callback com o
 * complemento de URL da sessão.
 */
public class MobileIdGenerator {
	private UniqueProvider uniqueProvider;
	private PersistenceProvider persistenceProvider;
	private DeviceInfo deviceInfo;
	private NonceProvider nonceProvider;

	public static MobileIdGenerator build() {
		return new MobileIdGenerator();
	}

	public MobileIdGenerator setUniqueProvider(UniqueProvider uniqueProvider) {
		this.uniqueProvider = uniqueProvider;
		return this;
	}

	public MobileIdGenerator setPersistenceProvider(PersistenceProvider persistenceProvider) {
		this.persistenceProvider = persistenceProvider;
		return this;
	}

	public MobileIdGenerator setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		return this;
	}

	public MobileIdGenerator setNonceProvider(NonceProvider nonceProvider) {
		this.nonceProvider = nonceProvider;
		return this;
	}

	/**
	 * Gera o identificador e chama {@code callback.completed}, ou {@code callback.error} se
	 * algum provedor falhar. Executa na thread que chama.
	 */
	public void generate(GeneratorCallback callback) {
		try {
			byte[] guardado = persistenceProvider.getMobileId();
			MobileId id;
			if (guardado != null) {
				id = new MobileId(new ByteArrayInputStream(guardado));
			} else {
				HardwareId hw = new HardwareId();
				hw.setUnique(uniqueProvider.GetId());
				System.arraycopy(deviceInfo.getUniqueId(), 0, hw.getUniqueHwId(), 0, hw.getUniqueHwId().length);
				System.arraycopy(deviceInfo.getModel(), 0, hw.getModel(), 0, hw.getModel().length);
				System.arraycopy(deviceInfo.getOsVersion(), 0, hw.getOsVersion(), 0, hw.getOsVersion().length);
				id = new MobileId();
				id.setVersion(new byte[] { 0, 1 });
				id.setIdHw(hw);
				id.setSistema(new byte[] { deviceInfo.getIdSistema() });
				persistenceProvider.setMobileId(id.getBytes());
			}
			System.arraycopy(deviceInfo.getGpsOrWifi(), 0, id.getWifiOrGps(), 0, id.getWifiOrGps().length);

			SessionData sessao = nonceProvider.get();
			byte[] nonce = sessao.getNonce();
			id.setHash(new byte[Sha1Digest.DIGEST_LENGTH]);
			byte[] corpo = id.getBytes();
			Sha1Digest sha = new Sha1Digest();
			sha.update(nonce, 0, nonce.length);
			sha.update(corpo, 0, corpo.length);
			sha.digest(id.getHash());
			callback.completed(id.getBytes(), sessao.getUrlComplement());
		} catch (Exception e) {
			callback.error(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}
}

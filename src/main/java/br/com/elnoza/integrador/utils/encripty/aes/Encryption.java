package br.com.elnoza.integrador.utils.encripty.aes;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Cifra de textos do aplicativo (senhas guardadas): chaves derivadas de uma senha e um sal, e um
 * IV aleatório, do tamanho do IV dado, a cada cifra; a cifra e a verificação de integridade são as
 * de AesCBCWithIntegrity.
 */
public class Encryption {

    private final AesCBCWithIntegrity.SecretKeys keys;
    private final byte[] iv;

    private Encryption(AesCBCWithIntegrity.SecretKeys keys, byte[] iv) {
        this.keys = keys;
        this.iv = iv;
    }

    public static Encryption getDefault(String key, String salt, byte[] iv) throws GeneralSecurityException {
        return new Encryption(AesCBCWithIntegrity.generateKeyFromPassword(key, salt), iv);
    }

    public String encrypt(String data) throws GeneralSecurityException {
        byte[] freshIv = new byte[iv.length];
        new SecureRandom().nextBytes(freshIv);
        return AesCBCWithIntegrity.encrypt(data, keys, freshIv);
    }

    public String decrypt(String data) throws GeneralSecurityException {
        return AesCBCWithIntegrity.decrypt(data, keys);
    }
}

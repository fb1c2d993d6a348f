/*
 * Declares a service that creates keys under an alias, then encrypts and decrypts strings with
 * them. It also holds shared constants: the store name, the AndroidKeyStore provider name, RSA,
 * PKCS1Padding and block mode NONE, which implementations combine into store and cipher settings.
 */
package br.com.elnoza.keystorebrad.keystore;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

public interface KeyStoreBrad {

    static final String KEY_BRAD_KEY_STORE = "BRAD_KEY_STORE";
    static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    static final String TYPE_RSA = "RSA";
    static final String PADDING_TYPE = "PKCS1Padding";
    static final String BLOCKING_MODE = "NONE";

    /**
     * Takes a Context so an implementation can reach app files; the checked exceptions cover key
     * generation, key decoding, store and I/O failures.
     */
    void createKeys(Context context, String alias) throws NoSuchProviderException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateException, KeyStoreException, IOException;

    String encrypt(String alias, String plainText);

    String decrypt(String key_alias, String decrypt_text);
}

/*
 * Implements CryptoProvider by delegating to CipherHelper: string operations pass the text's bytes
 * with the transformation name "AES", key wrapping passes the encoded key bytes with RSA PKCS#1
 * padding, and each cipher result is trimmed of surrounding whitespace before it is returned.
 */
package br.com.elnoza.kit.crypto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DefaultCryptoProvider implements CryptoProvider {
    @Override
    public @Nullable
    String encrypt(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        // getBytes() encodes with the platform default charset, which is UTF-8 on Android.
        byte[] bytes = text.getBytes();
        return CipherHelper.process("AES", key, bytes).trim();
    }

    @Override
    public @Nullable
    String wrapKey(@NonNull PublicKey key, @NonNull Key wrappingKey) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        // getEncoded gives the raw key material; PKCS#1 v1.5 padding limits it to the RSA modulus
        // size minus 11 bytes, e.g. 256 − 11 = 245 bytes for a 2048-bit key.
        byte[] bytes = wrappingKey.getEncoded();
        return CipherHelper.process("RSA/ECB/PKCS1Padding", key, bytes).trim();
    }

    @Override
    public @Nullable
    Key generateKey() throws NoSuchAlgorithmException {
        // Key algorithm and size are decided by CipherHelper.
        return CipherHelper.generateKey();
    }

    @Override
    public @Nullable
    PublicKey loadPublicKey(@NonNull String encodedKey) {
        return CipherHelper.loadPublicKey(encodedKey);
    }

    @Override
    public @Nullable
    String decrypt(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] bytes = text.getBytes();
        return CipherHelper.process("AES", key, bytes).trim();
    }

    @Override
    public @Nullable
    String decryptBytes(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] bytes = text.getBytes();
        return CipherHelper.process("AES", key, bytes).trim();
    }
}

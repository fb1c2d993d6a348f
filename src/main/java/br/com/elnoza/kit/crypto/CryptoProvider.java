/*
 * Abstraction over the symmetric and asymmetric steps: generate a key, load a public key from its
 * encoded string, wrap one key with that public key, and encrypt or decrypt strings. Every cipher
 * method exposes the checked JCA exceptions so callers decide how to handle a bad key, padding or
 * algorithm.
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

public interface CryptoProvider {
    @Nullable
    String encrypt(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException;

    @Nullable
    String wrapKey(@NonNull PublicKey key, @NonNull Key wrappingKey) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException;

    @Nullable
    Key generateKey() throws NoSuchAlgorithmException;

    /**
     * Declares no checked exceptions, so failures here can only come back as null or as unchecked
     * exceptions.
     */
    @Nullable
    PublicKey loadPublicKey(@NonNull String encodedKey);

    @Nullable
    String decrypt(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException;

    @Nullable
    String decryptBytes(@NonNull Key key, @NonNull String text) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException;
}

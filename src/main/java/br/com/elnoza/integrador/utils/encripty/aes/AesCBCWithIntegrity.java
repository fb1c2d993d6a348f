/*
 * Turns a password and a stored salt into an AES key and an HMAC key, then seals and opens strings
 * with them. Every member is static and keeps no state between calls. The expected order is
 * generateSalt, then saltString to keep the salt as text, then generateKeyFromPassword with that
 * text, and for each message generateIv followed by encrypt. decrypt takes the same SecretKeys and
 * refuses the text before any decryption when its MAC does not match.
 */
package br.com.elnoza.integrador.utils.encripty.aes;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 em modo CBC com integridade: o texto cifrado leva um HMAC-SHA256 sobre IV e cifra, e a
 * decifragem recusa um texto alterado. As duas chaves vêm de uma senha e um sal (PBKDF2).
 * Formato do texto: base64(iv):base64(mac):base64(cifra).
 */
public class AesCBCWithIntegrity {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    /**
     * AES works on 16-byte blocks, so CBC needs an IV of exactly this size, and generateIv
     * supplies one.
     */
    private static final int IV_LENGTH_BYTES = 16;
    private static final int PBE_SALT_LENGTH_BYTES = 16;
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * NO_WRAP keeps each base64 part on a single line, so the colon-joined text has no line breaks
     * inside it.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    /** Chave de cifra e chave de integridade. */
    public static class SecretKeys {
        final SecretKeySpec confidentialityKey;
        final SecretKeySpec integrityKey;

        SecretKeys(SecretKeySpec confidentialityKey, SecretKeySpec integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }
    }

    public static byte[] generateSalt() {
        return randomBytes(PBE_SALT_LENGTH_BYTES);
    }

    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, BASE64_FLAGS);
    }

    public static byte[] generateIv() {
        return randomBytes(IV_LENGTH_BYTES);
    }

    /** Deriva as duas chaves da senha e do sal (em base64, como saltString o escreve). */
    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, BASE64_FLAGS),
                PBE_ITERATION_COUNT, AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS);
        byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        // PBKDF2 is asked for 128 + 256 = 384 bits, which is 48 bytes, and aesBytes is 16. So
        // bytes 0 to 15 become the AES key and bytes 16 to 47 become the HMAC key.
        int aesBytes = AES_KEY_LENGTH_BITS / 8;
        return new SecretKeys(new SecretKeySpec(Arrays.copyOfRange(keyBytes, 0, aesBytes), "AES"),
                new SecretKeySpec(Arrays.copyOfRange(keyBytes, aesBytes, keyBytes.length), HMAC_ALGORITHM));
    }

    public static String encrypt(String plaintext, SecretKeys keys, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(UTF8));
        // The MAC covers the IV and the ciphertext rather than the plaintext, so decrypt can check
        // it without decrypting first.
        byte[] mac = mac(iv, cipherText, keys);
        return Base64.encodeToString(iv, BASE64_FLAGS) + ":" + Base64.encodeToString(mac, BASE64_FLAGS) + ":"
                + Base64.encodeToString(cipherText, BASE64_FLAGS);
    }

    /** Decifra um texto no formato de encrypt; lança GeneralSecurityException se o MAC não confere. */
    public static String decrypt(String text, SecretKeys keys) throws GeneralSecurityException {
        // Base64 output never contains a colon, so a well-formed text splits into exactly three
        // parts. Anything else is refused here.
        String[] partes = text.split(":");
        if (partes.length != 3) {
            throw new GeneralSecurityException("Formato de texto cifrado inválido");
        }
        byte[] iv = Base64.decode(partes[0], BASE64_FLAGS);
        byte[] cipherText = Base64.decode(partes[2], BASE64_FLAGS);
        // The MAC is recomputed from the received IV and ciphertext and compared with the one that
        // was sent. A changed IV, ciphertext or MAC fails here before the cipher runs, and so do
        // keys from another password or salt.
        if (!MessageDigest.isEqual(mac(iv, cipherText, keys), Base64.decode(partes[1], BASE64_FLAGS))) {
            throw new GeneralSecurityException("MAC do texto cifrado não confere");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        return new String(cipher.doFinal(cipherText), UTF8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(keys.integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // A new SecureRandom is made on each call. Both generateSalt and generateIv draw their
        // bytes from here.
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}

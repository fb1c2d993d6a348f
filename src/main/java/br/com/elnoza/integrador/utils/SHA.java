/*
 * Encrypts and decrypts text with AES under a key derived from the passphrase given to the
 * constructor. The key spec is built once and shared by both operations, and every underlying
 * error is rethrown as SHAException.
 */
package br.com.elnoza.integrador.utils;

import br.com.elnoza.integrador.exception.SHAException;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SHA {

    private static final String AESECBPKC = "AES/ECB/PKCS5Padding";
    private static final String SHA1 = "SHA-1";
    private static final String AES = "AES";
    private static final String UTF8 = "UTF-8";

    private SecretKeySpec secretKeySpec;
    private byte[] key;

    /**
     * Initialize SHA.
     *
     * @param strKey text the AES key is derived from
     * @throws SHAException Exception class used for SHA
     */
    public SHA(String strKey) throws SHAException {
        generateKey(strKey);
    }


    /**
     * Generate an instance of SecretKeySpec.
     *
     * @param strKey text the AES key is derived from
     * @throws SHAException Exception class used for SHA
     */
    private void generateKey(String strKey) throws SHAException {
        try {
            // SHA-1 always yields 20 bytes; the first 16 are kept, giving a 128-bit AES key. A
            // null strKey also ends up as SHAException, because the catch takes any Exception.
            byte[] keyTemp = strKey.getBytes(UTF8);
            MessageDigest sha = MessageDigest.getInstance(SHA1);
            keyTemp = sha.digest(keyTemp);
            key = new byte[16];
            System.arraycopy(keyTemp, 0, key, 0, 16);

            secretKeySpec = new SecretKeySpec(key, AES);

        } catch (Exception e) {
            throw new SHAException(e);
        }
    }

    public String encrypt(String content) throws SHAException {
        try {
            Cipher cipher = Cipher.getInstance(AESECBPKC);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Plaintext goes in as UTF-8 and the ciphertext comes out as Base64; with PKCS5
            // padding a 5-byte text becomes one 16-byte block, which is 24 Base64 characters.
            return new String(Base64.encodeBase64(cipher
                    .doFinal(content.getBytes(UTF8))));
        } catch (Exception ex) {
            throw new SHAException(ex);
        }
    }


    public String decrypted(String content) throws SHAException {
        try {
            Cipher cipher = Cipher.getInstance(AESECBPKC);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

            // Reverses encrypt: Base64-decode, decrypt, then build the String with the platform
            // default charset.
            return new String(cipher.doFinal(Base64.decodeBase64(content
                    .getBytes(UTF8))));
        } catch (Exception ex) {
            throw new SHAException(ex);
        }
    }
}

/*
 * Encrypts and decrypts strings with AES in ECB mode and PKCS5 padding, exchanging ciphertext as
 * Base64 text. The constructor turns a passphrase into the key once. Both directions reuse that
 * key spec but create a new Cipher on each call, and any failure becomes SHA1Exception.
 */
package br.com.elnoza.integrador.utils.encripty.sha;

import android.util.Log;

import br.com.elnoza.integrador.utils.encripty.sha.exception.SHA1Exception;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class SHA1 {

	private static final String UTF8 = "UTF-8";
	private static final String SHA1 = "SHA-1";
	private static final String AES = "AES";
	private static final String AESECBPKC = "AES/ECB/PKCS5Padding";

	private SecretKeySpec secretKeySpec;
	private byte[] key;

	public SHA1(String strKey) throws SHA1Exception {
		generateKey(strKey);
	}

	private void generateKey(String strKey) throws SHA1Exception {
		try {
			byte[] keyTemp = strKey.getBytes(UTF8);
			MessageDigest sha = MessageDigest.getInstance(SHA1);
			// The SHA-1 digest of the passphrase's UTF-8 bytes is 20 bytes long. The next steps
			// keep its first 16 bytes as a 128-bit AES key, so the same passphrase always yields
			// the same key.
			keyTemp = sha.digest(keyTemp);
			this.key = new byte[16];
			copyArray(keyTemp, 16);
			secretKeySpec = new SecretKeySpec(this.key, AES);
		} catch (Exception e) {
			throw new SHA1Exception(e);
		}
	}

	private void copyArray(byte[] keyTemp, int size) {
		System.arraycopy(keyTemp, 0, this.key, 0, size);
	}

	/**
	 * Encrypt a String with AES algorithm.
	 *
	 * @param content
	 *            is a string to encrypted.
	 * @return the encrypted content, Base64-encoded.
	 */
	public String encrypt(String content) throws SHA1Exception {
		try {
			Cipher cipher = Cipher.getInstance(AESECBPKC);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			byte[] encrypted = Base64.encodeBase64(cipher.doFinal(content.getBytes(UTF8)));
			return new String(encrypted, UTF8);
		} catch (Exception ex) {
			throw new SHA1Exception(ex);
		}
	}

	/**
	 * Decrypt a Base64-encoded String with AES algorithm.
	 *
	 * @param content
	 *            is a string to be decrypt.
	 * @return the decrypted string.
	 */
	public String decrypted(String content) throws SHA1Exception {
		try {
			Cipher cipher = Cipher.getInstance(AESECBPKC);
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			// Reverses encrypt: the input is Base64-decoded and then decrypted. A wrong key or
			// altered text normally fails the padding check and is logged before being rethrown.
			String decrypted = new String(cipher.doFinal(Base64.decodeBase64(content.getBytes(UTF8))));
			return decrypted;
		}catch (Exception ex){
			Log.e("SHA1Exception", ex.getMessage(), ex);
			throw new SHA1Exception(ex);
		}
	}
}

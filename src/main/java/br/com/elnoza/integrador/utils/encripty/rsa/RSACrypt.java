/*
 * Encrypts bytes or strings with an RSA public key built from Base64-encoded modulus and exponent
 * strings. A subclass names the cipher transformation and must call openPublicKey before
 * encrypting, because encrypt uses the cipher and key that openPublicKey stores. Failures in
 * either step surface as RSAException.
 */
package br.com.elnoza.integrador.utils.encripty.rsa;

import br.com.elnoza.integrador.utils.encripty.rsa.exception.RSAException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public abstract class RSACrypt {
	public static final String UTF8 = "UTF-8";
	public static final String ALGORITHM = "RSA";

	private String modulus;
	private String expoent;
	private PublicKey publicKey;
	private Cipher cipher;

	public abstract String getModulus();
	public abstract String getExpoent();
	public abstract String getCipherType();

	public RSACrypt() throws RSAException {}

	public void openPublicKey(String modulus, String expoent) throws RSAException {
		this.modulus = modulus;
		this.expoent = expoent;

		try {

			// decodifica usando o Base64
			byte[] expBytes = Base64.decodeBase64(this.expoent.getBytes(UTF8));
			byte[] modBytes = Base64.decodeBase64(this.modulus.getBytes(UTF8));

			// Signum 1 reads the decoded bytes as an unsigned big-endian number, so a first byte
			// of 0x80 or more still gives a positive modulus.
			BigInteger modules = new BigInteger(1, modBytes);
			BigInteger exponent = new BigInteger(1, expBytes);
			KeyFactory factory = KeyFactory.getInstance(ALGORITHM);

			cipher = Cipher.getInstance(this.getCipherType());

			RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modules, exponent);
			publicKey = factory.generatePublic(pubSpec);

		} catch (Exception e) {
			throw new RSAException("Ocorreu um erro na aberta da chave RSA :" + e.getMessage());
		}
	}

	public byte[] encrypt(byte[] content) throws RSAException {
		try {
			// Initialising on every call resets the shared cipher, so each doFinal starts from a
			// fresh state.
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(content);
		} catch (Exception e) {
			throw new RSAException("Ocorreu um erro no momento de criptografar o conte\ufffddo : " + e.getMessage() );
		}
	}

	public String encryptString(String content) throws RSAException {
		// The plain-text bytes come from the platform default charset, and the ciphertext is
		// returned as Base64 text.
		byte[] bytes = encrypt(content.getBytes());
		return new String(Base64.encodeBase64(bytes));
	}
}

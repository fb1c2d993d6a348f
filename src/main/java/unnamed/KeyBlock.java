/*
 * Holds a key and a 32-byte state filled from it by Kdf.derive at construction. derive combines
 * the key with a nonce into a new 32-byte array on each call, and the no-argument constructor
 * leaves key null.
 */
package unnamed;

import sec.Kdf;

public final class KeyBlock {
	public static final byte[] ZEROS = new byte[32];
	private byte[] result = null, key;
	public byte[] state = new byte[32];

	public KeyBlock() {
	}

	public KeyBlock(final byte[] key_m) {
		this();
		key = key_m;
		result = null;
		Kdf.derive(state, key);
	}

	private void setKey(final byte[] key_m) {
		key = key_m;
		result = null;
		Kdf.derive(state, key);
	}

	private byte[] getState() {
		return state;
	}

	private byte[] getKey() {
		return key;
	}

	private byte[] getResult() {
		return result;
	}

	/**
	 * Derives a 32-byte value from the key and the given input.
	 */
	public final byte[] derive(byte[] nonce_m) {
		// A fresh array on each call leaves arrays returned earlier unchanged.
		result = new byte[32];
		Kdf.derive(result, key, nonce_m);
		return result;
	}
}

package unnamed;

public class Hmac {
	public static final int BLOCK_SIZE = 0x40;
	private BufferedHash digest;
	private byte[] keyBuffer;
	private int keyLength;
	private byte[] innerPad;

	public Hmac(BufferedHash digest_m) {
		digest = digest_m;
		keyBuffer = new byte[BLOCK_SIZE];
		innerPad = new byte[BLOCK_SIZE];
		keyLength = 0;
	}

	private void clearPads() {
		ByteUtils2.fill(innerPad, (byte) 0);
		ByteUtils2.fill(keyBuffer, (byte) 0);
		keyLength = 0;
	}

	private void startInnerHash() {
		ByteUtils2.fill(innerPad, (byte) 0x36);
		for (int i = 0; i < keyLength; i++) {
			innerPad[i] ^= keyBuffer[i];
		}
		digest.reset();
		digest.update(innerPad, 0, BLOCK_SIZE);
	}

	private void update(final byte[] in_m) {
		update(in_m, in_m.length);
	}

	/**
	 * @param out_m receives the MAC
	 */
	public final void doFinal(final byte[] out_m) {
		// the pad buffer is reused for the outer key pad
		byte[] outerBlock = innerPad;
		digest.digest(out_m);
		ByteUtils2.fill(outerBlock, (byte) 0x5c);
		for (int i = 0; i < keyLength; i++) {
			outerBlock[i] ^= keyBuffer[i];
		}
		digest.reset();
		digest.update(outerBlock, 0, BLOCK_SIZE);
		digest.update(out_m, 0, Sha1Digest.DIGEST_LENGTH);
		digest.digest(out_m);
		startInnerHash(); // restore state
	}

	/**
	 * 
	 * @param key_m key bytes
	 * @param keyLength_m number of key bytes to use
	 */
	public final void init(final byte[] key_m, final int keyLength_m) {
		ByteUtils2.fill(innerPad, (byte) 0);
		ByteUtils2.fill(keyBuffer, (byte) 0);
		keyLength = 0; // reset
		if (keyLength_m > BLOCK_SIZE) {
			throw new RuntimeException("Key has " + keyLength_m + " bytes, but maximum allowed is " + BLOCK_SIZE);
		}
		keyLength = keyLength_m;
		System.arraycopy(key_m, 0, keyBuffer, 0, keyLength);
		startInnerHash();
	}

	/**
	 * 
	 * @param in_m message bytes
	 * @param len_m number of bytes to add
	 */
	public final void update(final byte[] in_m, final int len_m) {
		digest.update(in_m, 0, len_m);
	}
}

/*
 * Authenticated encryption built from one block cipher. Three GhashMac instances each start with a
 * 16-byte tweak block whose last byte is 0, 1 or 2. The nonce MAC also seeds a CtrKeystream
 * counter, and the tag is the byte-wise XOR of the three MAC outputs, cut to tagLength bytes. init
 * must run first because it keys the cipher and creates the MACs, the keystream and the scratch
 * buffers. Each encrypt or decrypt then calls prepareNonce, which resets all three MACs and
 * reloads the counter, so one instance handles messages one after another.
 */
package unnamed;

public final class AeadCipher {
	private int blockSize;
	private int[] nonceWords;
	private int tagLength;

	private MacEngine nonceMac, headerMac, ciphertextMac;
	private CtrKeystream ctrKeystream;

	/**
	 * nonceBlock is the tweak block: its first 15 bytes stay zero and only its last byte is
	 * rewritten before each MAC absorbs it.
	 */
	private byte[] nonceBlock, nonceTag, headerTag, ciphertextTag;
	private BlockCipher cipher;

	private void absorbHeader(final byte[] keyMaterial) {
		init(keyMaterial, 16, new RijndaelCipher());
	}

	private void updateHeaderMac(final byte[] block, final int len) {
		if (block == null || len == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		headerMac.update(block, len);
	}

	private void encryptBlock(final byte[] input, final int len, final byte[] output) {
		if (input == null || output == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ctrKeystream.process(input, len, output);
		ciphertextMac.update(output, len);
	}

	private boolean verifyTag(final byte[] providedTag) {
		// A null tag passes this check only when tagLength is 0; otherwise the array must hold at
		// least tagLength bytes.
		if (providedTag == null ? tagLength > 0 : providedTag.length < tagLength)
			throw new RuntimeException(CipherUtil.decrypt(""));
		boolean valid = false;
		// nonceMac is not finished here because prepareNonce already finished it, so getTag only
		// copies its stored output.
		headerMac.doFinal();
		ciphertextMac.doFinal();
		nonceMac.getTag(nonceTag, tagLength);
		headerMac.getTag(headerTag, tagLength);
		ciphertextMac.getTag(ciphertextTag, tagLength);
		// Differences from every byte are ORed together, so all tagLength bytes are compared
		// instead of stopping at the first mismatch.
		int diff = 0;
		for (int i = 0; i < tagLength; i++)
			diff |= providedTag[i] ^ ((byte) (nonceTag[i] ^ headerTag[i] ^ ciphertextTag[i]));
		valid = (diff == 0);
		return valid;
	}

	private void generateTag(final byte[] tag) {
		if (tag == null ? tagLength > 0 : tag.length < tagLength)
			throw new RuntimeException(CipherUtil.decrypt(""));
		headerMac.doFinal();
		ciphertextMac.doFinal();
		nonceMac.getTag(nonceTag, tagLength);
		headerMac.getTag(headerTag, tagLength);
		ciphertextMac.getTag(ciphertextTag, tagLength);
		// Example with tagLength 4: tag[0..3] each get the XOR of the matching bytes of the three
		// MAC outputs, and bytes of tag past index 3 are left as they were.
		for (int i = 0; i < tagLength; i++)
			tag[i] = (byte) (nonceTag[i] ^ headerTag[i] ^ ciphertextTag[i]);
	}

	private void prepareNonce(final byte[] nonce, final int nonceLen) {
		if (nonce == null || nonceLen == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		nonceBlock[blockSize - 1] = (byte) 0;
		// reset must come before update, since GhashMac accepts input only in its active state and
		// reset recomputes its subkey.
		nonceMac.reset();
		nonceMac.update(nonceBlock);
		nonceMac.update(nonce, nonceLen);
		nonceMac.doFinal();
		// The whole 16-byte nonce MAC output is split into four ints and used as the starting
		// counter.
		nonceMac.getTag(nonceTag, blockSize);
		ByteUtils2.readInts(nonceTag, nonceWords);
		// the MAC of the nonce becomes the initial counter of the keystream
		CtrKeystream ctr = this.ctrKeystream;
		// Setting remaining to blockSize makes the next process call use this first keystream
		// block from its start.
		System.arraycopy(nonceWords, 0, ctr.counterWords, 0, ctr.blockWords);
		ctr.cipher.decryptBlock(ctr.counterWords, ctr.keystreamWords);
		ByteUtils2.writeInts(ctr.keystreamWords, ctr.keystream);
		ctr.remaining = ctr.blockSize;
		nonceBlock[blockSize - 1] = (byte) 1;
		headerMac.reset();
		// headerMac and ciphertextMac stay open after their tweak block, so later updates are
		// appended to it.
		headerMac.update(nonceBlock, blockSize);
		nonceBlock[blockSize - 1] = (byte) 2;
		ciphertextMac.reset();
		ciphertextMac.update(nonceBlock);
	}

	private void decryptBlock(final byte[] input, final int len, final byte[] output) {
		if (len == 0 || input == null || output == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ctrKeystream.process(input, len, output);
	}

	private void updateCiphertextMac(final byte[] block, final int len) {
		if (len == 0 || block == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ciphertextMac.update(block, len);
	}

	public final void init(final byte[] key, final int tagLengthBytes, final BlockCipher cipherEngine) {
		if (key == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		if (tagLengthBytes > 16)
			throw new RuntimeException(CipherUtil.decrypt("") + 16 + CipherUtil.decrypt("") + tagLengthBytes);
		this.cipher = cipherEngine;
		this.tagLength = tagLengthBytes;
		this.blockSize = 16;
		// The key length is passed in bits, e.g. a 16-byte key gives 128.
		cipher.init(key, key.length * 8, BlockCipher.FLAG_ENCRYPT);
		// The MACs and the keystream all share the one keyed cipher object.
		nonceMac = new GhashMac(cipherEngine);
		headerMac = new GhashMac(cipherEngine);
		ciphertextMac = new GhashMac(cipherEngine);
		ctrKeystream = new CtrKeystream(cipherEngine);
		nonceBlock = new byte[blockSize];
		nonceWords = new int[blockSize >>> 2];
		nonceTag = new byte[blockSize];
		headerTag = new byte[blockSize];
		ciphertextTag = new byte[blockSize];
	}

	public final void encrypt(final byte[] nonce, final int nonceLen, final byte[] plaintext, final int len, final byte[] ciphertext,
			final byte[] tag) {
		prepareNonce(nonce, nonceLen);
		if (plaintext == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		// The plaintext is encrypted first, and the ciphertext it produces is what gets MACed.
		ctrKeystream.process(plaintext, len, ciphertext);
		ciphertextMac.update(ciphertext, len);
		generateTag(tag);
	}

	public final boolean decrypt(final byte[] nonce, final byte[] ciphertext, final int ciphertextLen, final byte[] tag,
			final byte[] plaintext) {
		prepareNonce(nonce, nonce.length);
		if (ciphertextLen == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ciphertextMac.update(ciphertext, ciphertextLen);
		boolean valid;
		// On a tag mismatch the keystream is never applied, so plaintext is left untouched and
		// false is returned.
		if (verifyTag(tag)) {
			if (ciphertextLen == 0 || plaintext == null)
				throw new RuntimeException(CipherUtil.decrypt(""));
			ctrKeystream.process(ciphertext, ciphertextLen, plaintext);
			valid = true;
		} else {
			valid = false;
		}
		return valid;
	}
}

package unnamed;

public final class AeadCipher {
	private int blockSize;
	private int[] keystreamWords;
	private int tagLength;

	private MacEngine headerMac, bodyMac, tagMac;
	private CtrKeystream ctrKeystream;

	private byte[] nonceBlock, keystreamBytes, macBytes, tagBuffer;
	private BlockCipher cipher;

	private void absorbHeader(final byte[] keyMaterial) {
		init(keyMaterial, 16, new RijndaelCipher());
	}

	private void updateHeaderMac(final byte[] block, final int len) {
		if (block == null || len == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		bodyMac.update(block, len);
	}

	private void encryptBlock(final byte[] input, final int len, final byte[] output) {
		if (input == null || output == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ctrKeystream.process(input, len, output);
		tagMac.update(output, len);
	}

	private boolean verifyTag(final byte[] providedTag) {
		if (providedTag == null ? tagLength > 0 : providedTag.length < tagLength)
			throw new RuntimeException(CipherUtil.decrypt(""));
		boolean valid = false;
		bodyMac.doFinal();
		tagMac.doFinal();
		headerMac.getTag(keystreamBytes, tagLength);
		bodyMac.getTag(macBytes, tagLength);
		tagMac.getTag(tagBuffer, tagLength);
		int diff = 0;
		for (int i = 0; i < tagLength; i++)
			diff |= providedTag[i] ^ ((byte) (keystreamBytes[i] ^ macBytes[i] ^ tagBuffer[i]));
		valid = (diff == 0);
		return valid;
	}

	private void generateTag(final byte[] tag) {
		if (tag == null ? tagLength > 0 : tag.length < tagLength)
			throw new RuntimeException(CipherUtil.decrypt(""));
		bodyMac.doFinal();
		tagMac.doFinal();
		headerMac.getTag(keystreamBytes, tagLength);
		bodyMac.getTag(macBytes, tagLength);
		tagMac.getTag(tagBuffer, tagLength);
		for (int i = 0; i < tagLength; i++)
			tag[i] = (byte) (keystreamBytes[i] ^ macBytes[i] ^ tagBuffer[i]);
	}

	private void prepareNonce(final byte[] nonce, final int nonceLen) {
		if (nonce == null || nonceLen == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		nonceBlock[blockSize - 1] = (byte) 0;
		headerMac.reset();
		headerMac.update(nonceBlock);
		headerMac.update(nonce, nonceLen);
		headerMac.doFinal();
		headerMac.getTag(keystreamBytes, blockSize);
		ByteUtils2.readInts(keystreamBytes, keystreamWords);
		// the MAC of the nonce becomes the initial counter of the keystream
		CtrKeystream ctr = this.ctrKeystream;
		System.arraycopy(keystreamWords, 0, ctr.counterWords, 0, ctr.blockWords);
		ctr.cipher.decryptBlock(ctr.counterWords, ctr.keystreamWords);
		ByteUtils2.writeInts(ctr.keystreamWords, ctr.keystream);
		ctr.remaining = ctr.blockSize;
		nonceBlock[blockSize - 1] = (byte) 1;
		bodyMac.reset();
		bodyMac.update(nonceBlock, blockSize);
		nonceBlock[blockSize - 1] = (byte) 2;
		tagMac.reset();
		tagMac.update(nonceBlock);
	}

	private void decryptBlock(final byte[] input, final int len, final byte[] output) {
		if (len == 0 || input == null || output == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ctrKeystream.process(input, len, output);
	}

	private void updateTagMac(final byte[] block, final int len) {
		if (len == 0 || block == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		tagMac.update(block, len);
	}

	public final void init(final byte[] key, final int tagLengthBytes, final BlockCipher cipherEngine) {
		if (key == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		if (tagLengthBytes > 16)
			throw new RuntimeException(CipherUtil.decrypt("") + 16 + CipherUtil.decrypt("") + tagLengthBytes);
		this.cipher = cipherEngine;
		this.tagLength = tagLengthBytes;
		this.blockSize = 16;
		cipher.init(key, key.length * 8, (short) 1);
		headerMac = new GhashMac(cipherEngine);
		bodyMac = new GhashMac(cipherEngine);
		tagMac = new GhashMac(cipherEngine);
		ctrKeystream = new CtrKeystream(cipherEngine);
		nonceBlock = new byte[blockSize];
		keystreamWords = new int[blockSize >>> 2];
		keystreamBytes = new byte[blockSize];
		macBytes = new byte[blockSize];
		tagBuffer = new byte[blockSize];
	}

	public final void encrypt(final byte[] nonce, final int nonceLen, final byte[] plaintext, final int len, final byte[] ciphertext,
			final byte[] tag) {
		prepareNonce(nonce, nonceLen);
		if (plaintext == null)
			throw new RuntimeException(CipherUtil.decrypt(""));
		ctrKeystream.process(plaintext, len, ciphertext);
		tagMac.update(ciphertext, len);
		generateTag(tag);
	}

	public final boolean decrypt(final byte[] ciphertext, final byte[] tag, final int nonceLen, final byte[] nonce,
			final byte[] plaintext) {
		prepareNonce(ciphertext, 16);
		if (nonceLen == 0)
			throw new RuntimeException(CipherUtil.decrypt(""));
		tagMac.update(tag, nonceLen);
		boolean valid;
		if (verifyTag(nonce)) {
			if (nonceLen == 0 || plaintext == null)
				throw new RuntimeException(CipherUtil.decrypt(""));
			ctrKeystream.process(tag, nonceLen, plaintext);
			valid = true;
		} else {
			valid = false;
		}
		return valid;
	}
}

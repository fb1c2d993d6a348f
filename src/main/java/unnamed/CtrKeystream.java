package unnamed;

/**
 * CTR-mode keystream: keeps a block counter and XORs data with the encrypted
 * counter blocks.
 */
public final class CtrKeystream {
	public int blockSize;
	public int blockWords;
	public int remaining;
	public int[] counterWords;
	public int[] keystreamWords;
	public byte[] keystream;
	public BlockCipher cipher;

	public CtrKeystream(final BlockCipher blockCipher) {
		this.cipher = blockCipher;
		this.blockSize = 16;
		this.blockWords = blockSize >> 2;
		this.counterWords = new int[blockWords];
		this.keystreamWords = new int[blockWords];
		this.keystream = new byte[blockSize];
		this.remaining = 0;
	}

	/**
	 * XORs one data byte into the keystream buffer and writes the result to the output.
	 * @param i index within the bytes taken from the current block, after those already used
	 * @param input data to transform
	 * @param off offset in input and output of the first byte taken from the current block
	 * @param output transformed data
	 */
	private void xorByte(final int i, final byte[] input, final int off, final byte[] output) {
		keystream[blockSize - remaining + i] ^= input[off + i];
		output[off + i] = keystream[blockSize - remaining + i];
	}

	/**
	 * Feeds the used part of the keystream buffer to the given MAC, if any.
	 * @param macEngine Message Authentication Code Engine
	 */
	private void updateMac(final MacEngine macEngine) {
		if (macEngine != null) {
			macEngine.update(keystream, blockSize - remaining);
		}
	}

	/**
	 * Sets the counter and encrypts it into a fresh keystream block.
	 * @param counterValue new counter value
	 */
	private void loadCounter(final int[] counterValue) {
		System.arraycopy(counterValue, 0, counterWords, 0, blockWords);
		cipher.decryptBlock(counterWords, keystreamWords);
		ByteUtils2.writeInts(keystreamWords, keystream);
		remaining = blockSize;
	}

	public final void process(final byte[] input, final int len, final byte[] output) {
		int offset = 0;
		int remainingBytes = len;
		while (true) {
			int processedBytes = (remainingBytes >= remaining) ? remaining : remainingBytes;
			switch (processedBytes) {
				case 16:
					xorByte(15, input, offset, output);
				case 15:
					xorByte(14, input, offset, output);
				case 14:
					xorByte(13, input, offset, output);
				case 13:
					xorByte(12, input, offset, output);
				case 12:
					xorByte(11, input, offset, output);
				case 11:
					xorByte(10, input, offset, output);
				case 10:
					xorByte(9, input, offset, output);
				case 9:
					xorByte(8, input, offset, output);
				case 8:
					xorByte(7, input, offset, output);
				case 7:
					xorByte(6, input, offset, output);
				case 6:
					xorByte(5, input, offset, output);
				case 5:
					xorByte(4, input, offset, output);
				case 4:
					xorByte(3, input, offset, output);
				case 3:
					xorByte(2, input, offset, output);
				case 2:
					xorByte(1, input, offset, output);
				case 1:
					xorByte(0, input, offset, output);
				default:
					break;
			}
			if (remainingBytes < remaining) {
				remaining-=remainingBytes;
				return;
			}
			remainingBytes -= remaining;
			// big-endian increment of the counter
			for (int i = blockWords - 1; i >= 0; i--) {
				counterWords[i]++;
				if(counterWords[i] != 0)
					break;
			}
			cipher.decryptBlock(counterWords, keystreamWords);
			ByteUtils2.writeInts(keystreamWords, keystream);
			offset += remaining;
			remaining = blockSize;
		}
	}

}

/*
 * A CMAC-style MAC over a 16-byte block cipher. Input is XORed into an accumulator, which goes
 * through the cipher only when a full block is followed by more input, so the last block is held
 * back until doFinal. doFinal XORs that last block with a subkey chosen by whether the block was
 * full, runs the cipher once more and leaves the result in accumulator for getTag. The state field
 * sets the call order: reset makes the instance active, update and doFinal require it to be
 * active, and getTag finishes an active instance on demand.
 */
package unnamed;

public final class GhashMac implements MacEngine {
	public static final int STATE_UNINITIALIZED = -1;
	public static final int STATE_ACTIVE = 0;
	public static final int STATE_FINISHED = 1;
	private BlockCipher cipher;
	private int blockSize;
	private int blockWords;
	private int[] hashKey;
	private int[] tempBlock;
	private byte[] accumulator;
	private int bytesRemaining;
	private int state;
	private int reductionConstant;

	/**
	 * Block cipher based MAC. After reset(), the subkey is the encrypted zero block
	 * doubled in GF(2^128); a partial last block is padded with 0x80 and uses the
	 * subkey doubled once more.
	 */
	public GhashMac(final BlockCipher blockCipher) {
		this.cipher = blockCipher;
		this.blockSize = 16;
		this.blockWords = blockSize >>> 2;
		// blockSize is set to 16 just above, so 135 is the constant used; it is XORed into the low
		// word whenever the bit shifted out of the top was 1.
		this.reductionConstant = (blockSize == 16) ? 135 : 27;
		this.hashKey = new int[blockWords];
		this.tempBlock = new int[blockWords];
		this.accumulator = new byte[blockSize];
		this.bytesRemaining = blockSize;
		this.state = STATE_UNINITIALIZED;
	}

	@Override
	public final void reset() {
		/**
		 * H = E_K(0) then H <<= 1 (bitwise) where the constant 'carry' is XORed into the low word.
		 */
		int[] h = hashKey;
		for (int i = 0; i < h.length; i++)
			h[i] = 0;
		// A zero block is passed through the cipher in place.
		cipher.decryptBlock(hashKey, hashKey);
		// The carry is read from the top bit of word 0 before the shift drops it; e.g. if
		// hashKey[0] is 0x80000000, the low word becomes (old << 1) ^ 135.
		int carry = ((hashKey[0] & 0x80000000) != 0) ? reductionConstant : 0;
		for (int i = 0; i < blockWords - 1; i++) {
			// Each word takes its neighbour's top bit, so the 128-bit value shifts left by one
			// across word borders.
			hashKey[i] = (hashKey[i] << 1) | (hashKey[i + 1] >>> 31);
		}
		hashKey[blockWords - 1] = carry ^ (hashKey[blockWords - 1] << 1);
		ByteUtils2.fill(accumulator, (byte) 0);
		bytesRemaining = blockSize;
		state = STATE_ACTIVE;
	}

	@Override
	public final void update(final byte[] input) {
		update(input, input.length);
	}

	@Override
	public final void update(final byte[] input, final int len) {
		if (state != STATE_ACTIVE)
			throw new RuntimeException("update() can't be called before init()");
		int offset = 0;
		int remaining = len;
		while (true) {
			int copyCount = (remaining > bytesRemaining) ? bytesRemaining : remaining;
			final int pos = blockSize - bytesRemaining;
			/**
			 * XOR 'copyCount' bytes of 'input' starting at 'offset' into the accumulator,
			 * after the 'pos' bytes it already holds.
			 * 
			 * Equivalent to:
			 * for(int i=0;i<copyCount;i++) {
			 * accumulator[pos+i] ^= input[offset+i];
			 * }
			 */
			switch (copyCount) {
				case 16:
					accumulator[pos + 15] ^= input[offset + 15];
				case 15:
					accumulator[pos + 14] ^= input[offset + 14];
				case 14:
					accumulator[pos + 13] ^= input[offset + 13];
				case 13:
					accumulator[pos + 12] ^= input[offset + 12];
				case 12:
					accumulator[pos + 11] ^= input[offset + 11];
				case 11:
					accumulator[pos + 10] ^= input[offset + 10];
				case 10:
					accumulator[pos + 9] ^= input[offset + 9];
				case 9:
					accumulator[pos + 8] ^= input[offset + 8];
				case 8:
					accumulator[pos + 7] ^= input[offset + 7];
				case 7:
					accumulator[pos + 6] ^= input[offset + 6];
				case 6:
					accumulator[pos + 5] ^= input[offset + 5];
				case 5:
					accumulator[pos + 4] ^= input[offset + 4];
				case 4:
					accumulator[pos + 3] ^= input[offset + 3];
				case 3:
					accumulator[pos + 2] ^= input[offset + 2];
				case 2:
					accumulator[pos + 1] ^= input[offset + 1];
				case 1:
					accumulator[pos] ^= input[offset];
				default:
					break;
			}
			// When the input ends exactly at a block boundary, bytesRemaining becomes 0 and the
			// full block is not yet enciphered, which tells doFinal that the last block was
			// complete.
			if (remaining <= bytesRemaining) {
				bytesRemaining -= remaining;
				return;
			}
			// The block is full and more input is waiting. Example: 20 bytes into a fresh instance
			// fill 16, these are enciphered, then 4 are XORed in and bytesRemaining is left at 12.
			ByteUtils2.readInts(accumulator, tempBlock);
			cipher.decryptBlock(tempBlock, tempBlock);
			ByteUtils2.writeInts(tempBlock, accumulator);
			remaining -= bytesRemaining;
			offset += bytesRemaining;
			bytesRemaining = blockSize;
		}
	}

	@Override
	public final void doFinal() {
		if (state != STATE_ACTIVE)
			throw new RuntimeException("finish() can't be called before init()");
		// A partial or empty last block gets a second doubling and the 0x80 marker right after its
		// data; with no input the marker goes at byte 0. The doubling changes hashKey in place, so
		// reset is needed before the instance is reused.
		if (bytesRemaining > 0) {
			/**
			 * H <<= 1 in-place with GF reduction (same loop as in reset()), then pad the partial block with 0x80.
			 */
			int carry = ((hashKey[0] & 0x80000000) != 0) ? reductionConstant : 0;
			for (int i = 0; i < blockWords - 1; i++) {
				hashKey[i] = (hashKey[i] << 1) | (hashKey[i + 1] >>> 31);
			}
			hashKey[blockWords - 1] = carry ^ (hashKey[blockWords - 1] << 1);
			accumulator[blockSize - bytesRemaining] ^= (byte) 0x80;
			bytesRemaining = 0;
		}
		ByteUtils2.readInts(accumulator, tempBlock);
		for (int i = 0; i < blockWords; i++)
			tempBlock[i] ^= hashKey[i];
		cipher.decryptBlock(tempBlock, tempBlock);
		ByteUtils2.writeInts(tempBlock, accumulator);
		state = STATE_FINISHED;
	}

	@Override
	public final void getTag(final byte[] out, final int len) {
		if (state == STATE_UNINITIALIZED)
			throw new RuntimeException("getTag() can't be called before init()");
		if (state == STATE_ACTIVE)
			doFinal();
		// Copies min(len, 16) bytes; a finished instance is not finalized again.
		System.arraycopy(accumulator, 0, out, 0, len >= blockSize ? blockSize : len);
	}
}

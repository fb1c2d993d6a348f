/*
 * SHA-1 on top of BufferedHash. Each 4-byte word arrives through addWord into schedule, and
 * sixteen words trigger compress, which expands them to 80 and folds 80 rounds into h0..h4. digest
 * pads the message with 0x80, zeros and the 64-bit bit length, then writes the five state words as
 * 20 bytes. It then resets, so the instance can hash the next message.
 */
package unnamed;

public final class Sha1Digest extends BufferedHash {
	public static int DIGEST_LENGTH = 20;
	/**
	 * There is one constant for each group of 20 rounds.
	 */
	public static final int[] ROUND_CONSTANTS = { 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };
	private int h0, h1, h2, h3, h4;
	private int wordCount;
	private int[] schedule = new int[80];

	public Sha1Digest() {
		reset();
	}

	/**
	 * Choose: takes the bit of v where u is 1, and of w elsewhere.
	 */
	private static int f(final int u, final int v, final int w) {
		return ((u & v) | ((~u) & w));
	}

	private static int h(final int u, final int v, final int w) {
		return (u ^ v ^ w);
	}

	/**
	 * Majority of the three bits.
	 */
	private static int g(final int u, final int v, final int w) {
		return ((u & v) | (u & w) | (v & w));
	}

	private static int rotateLeft(final int x, final int n_m) {
		return (x << n_m) | (x >>> (32 - n_m));
	}

	private static void writeInt(final int value_m, final byte[] out_m, final int pos_m) {
		ByteUtils2.writeInt(out_m, pos_m, value_m);
	}

	public static byte[] hashMessage(final byte[] msg_m) {
		byte[] hash = new byte[DIGEST_LENGTH];
		Sha1Digest sha1 = new Sha1Digest();
		sha1.update(msg_m, 0, msg_m.length);
		sha1.digest(hash);
		return hash;
	}

	@Override
	public final int digest(byte[] out_m) {
		padMessage();
		writeInt(h0, out_m, 0);
		writeInt(h1, out_m, 4);
		writeInt(h2, out_m, 8);
		writeInt(h3, out_m, 12);
		writeInt(h4, out_m, 16);
		// The reset after output makes the next message start from the initial values.
		reset();
		return DIGEST_LENGTH;
	}

	@Override
	public final void reset() {
		super.reset();
		h0 = 0x67452301;
		h1 = 0xefcdab89;
		h2 = 0x98badcfe;
		h3 = 0x10325476;
		h4 = 0xc3d2e1f0;
		wordCount = 0;
		for (int i = 0; i != schedule.length; i++) {
			schedule[i] = 0;
		}
	}

	/**
	 * Stores the message bit length in the last two words of the block.
	 * @param bitLen_m message length in bits
	 */
	@Override
	public final void addLength(long bitLen_m) {
		// With 15 words collected the two length words do not fit, so that block is compressed
		// first and the length goes into a fresh zeroed block; e.g. a 56-byte message plus its
		// 0x80 word reaches 15 words.
		if (wordCount > 14) {
			compress();
		}
		schedule[14] = (int) (bitLen_m >>> 32);
		// Casting to int keeps the low 32 bits.
		schedule[15] = (int) (bitLen_m & 0xffffffff);
	}

	/**
	 * Adds one 32-bit word to the block; compresses once 16 words are collected.
	 */
	@Override
	public final void addWord(final byte[] in, final int off) {
		schedule[wordCount++] = ByteUtils2.readInt(in, off);
		if (wordCount == 16) {
			compress();
		}
	}

	/**
	 * Expands the block to 80 words and runs the 80 rounds.
	 */
	@Override
	public final void compress() {
		// Each expanded word is the XOR of four earlier words, rotated left by 1.
		for (int i = 16; i <= 79; ++i) {
			schedule[i] = rotateLeft((schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16]), 1);
		}
		int A = h0;
		int B = h1;
		int C = h2;
		int D = h3;
		int E = h4;
		int f = 0;
		int k = 0;
		for (int i = 0; i < 80; i++) {
			// Rounds 0–19 use choose, rounds 20–39 and 60–79 use parity, and rounds 40–59 use
			// majority.
			if ((i >= 0) && (i <= 19)) {
				f = f(B, C, D);
				k = ROUND_CONSTANTS[0];
			} else if ((i >= 20) && (i <= 39)) {
				f = h(B, C, D);
				k = ROUND_CONSTANTS[1];
			} else if ((i >= 40) && (i <= 59)) {
				f = g(B, C, D);
				k = ROUND_CONSTANTS[2];
			} else if ((i >= 60) && (i <= 79)) {
				f = h(B, C, D);
				k = ROUND_CONSTANTS[3];
			}
			int temp = E + f + rotateLeft(A, 5) + k + schedule[i];
			E = D;
			D = C;
			C = rotateLeft(B, 30);
			B = A;
			A = temp;
		}
		h0 += A;
		h1 += B;
		h2 += C;
		h3 += D;
		h4 += E;
		wordCount = 0;
		// Zeroing lets addLength rely on any unwritten words before index 14 being zero.
		for (int i = 0; i != schedule.length; i++) {
			schedule[i] = 0;
		}
	}
}

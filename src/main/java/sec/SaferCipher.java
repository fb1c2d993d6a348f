package sec;

import java.lang.reflect.Array;

public final class SaferCipher {
	// Maximum number of six-byte key groups
	public static final int MAX_KEY_GROUPS = 25;
	public static final boolean STRONG_FLAG = false;
	public static final int DEFAULT_ROUNDS = 150;
	public static final boolean FAST_FLAG = true;
	// Source of expTable, two bytes per entry: SAFER's 45^i mod 257 (256 stored as 0)
	public static final int[] emptyKeyTable = {
			0x012d, 0xe293, 0xbe45, 0x15ae, 0x7803, 0x87a4, 0xb838, 0xcf3f, 0x0867, 0x0994,
			0xeb26, 0xa86b, 0xbd18, 0x341b, 0xbbbf, 0x72f7, 0x4035, 0x489c, 0x512f, 0x3b55,
			0xe3c0, 0x9fd8, 0xd3f3, 0x8db1, 0xffa7, 0x3edc, 0x8677, 0xd7a6, 0x11fb, 0xf4ba,
			0x9291, 0x6483, 0xf133, 0xefda, 0x2cb5, 0xb22b, 0x88d1, 0x99cb, 0x8c84, 0x1d14,
			0x8197, 0x71ca, 0x5fa3, 0x8b57, 0x3c82, 0xc452, 0x5c1c, 0xe8a0, 0x04b4, 0x854a,
			0xf613, 0x54b6, 0xdf0c, 0x1a8e, 0xdee0, 0x39fc, 0x209b, 0x244e, 0xa998, 0x9eab,
			0xf260, 0xd06c, 0xeafa, 0xc7d9, 0x00d4, 0x1f6e, 0x43bc, 0xec53, 0x89fe, 0x7a5d,
			0x49c9, 0x32c2, 0xf99a, 0xf86d, 0x16db, 0x5996, 0x44e9, 0xcde6, 0x4642, 0x8f0a,
			0xc1cc, 0xb965, 0xb0d2, 0xc6ac, 0x1e41, 0x6229, 0x2e0e, 0x7450, 0x025a, 0xc325,
			0x7b8a, 0x2a5b, 0xf006, 0x0d47, 0x6f70, 0x9d7e, 0x10ce, 0x1227, 0xd54c, 0x4fd6,
			0x7930, 0x6836, 0x757d, 0xe4ed, 0x806a, 0x9037, 0xa25e, 0x76aa, 0xc57f, 0x3daf,
			0xa5e5, 0x1961, 0xfd4d, 0x7cb7, 0x0bee, 0xad4b, 0x22f5, 0xe773, 0x2321, 0xc805,
			0xe166, 0xddb3, 0x5869, 0x6356, 0x0fa1, 0x3195, 0x1707, 0x3a28
	};
	// Substitution table
	private static byte[] expTable = new byte[256];
	// Doubling in GF(2^8) modulo 0x14d
	private static byte[] doubleTable = new byte[256];
	// doubleTable applied four times, used to mix the key rows
	private static byte[] combinedTable = new byte[256];
	// The expanded key schedule: roundKeys[roundCount + 1][3]
	private byte[][] roundKeys;
	// Number of rounds.
	private int roundCount;

	static {
		for (int i = 0; i < 256; i++) {
			int nextexp = emptyKeyTable[i / 2] & 0xffff;
			// Even entries take the high byte, odd entries the low byte
			if ((i & 1) == 0) {
				nextexp = nextexp >>> 8;
			} else {
				nextexp = nextexp & 0xff;
			}
			// Save value now.
			expTable[i] = (byte) nextexp;
			nextexp = i << 1;
			if (nextexp >= 0x100) {
				nextexp = nextexp ^ 0x14d;
			}
			doubleTable[i] = (byte) nextexp;
		}
		for (int i = 0; i < 256; i++) {
			combinedTable[i] = doubleTable[doubleTable[(doubleTable[(doubleTable[i]
					^ i)
					& 0xff]
					^ i)&0xff]&0xff];
		}
	}

	private static final void substitute3(byte[] k) {
		k[0] = expTable[k[0] & 0xff];
		k[1] = expTable[k[1] & 0xff];
		k[2] = expTable[k[2] & 0xff];
	}

	private void expandKey(byte[] key, boolean decrypt) {
		int groups;
		// Key length must be a multiple of six bytes
		groups = key.length / 6;
		if (groups * 6 != key.length || groups <= 1 || groups > MAX_KEY_GROUPS) {
			throw new RuntimeException("Invalid key size: " + key.length);
		}
		roundCount = groups * 10;
		if (roundKeys != null) {
			for (int i = 0; i < roundKeys.length; i++) {
				roundKeys[i][0] = roundKeys[i][1] = roundKeys[i][2] = 0;
			}
		}
		int[] length = new int[2];
		length[0] = roundCount + 1;
		length[1] = 3;
		roundKeys = (byte[][]) Array.newInstance(byte.class, length);

		// Key bytes split into three rows
		int[] resLength = new int[2];
		resLength[0] = 3;
		resLength[1] = 2 * groups;
		byte[][] rows = (byte[][]) Array.newInstance(byte.class, resLength);

		for (int i = 0; i < 2 * groups; i++) {
			rows[0][i] = key[i * 3 + 0];
			rows[1][i] = key[i * 3 + 1];
			rows[2][i] = key[i * 3 + 2];
		}
		// Fill the round keys
		int keyIndex = 0; // Number of round keys filled
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 2 * groups; j++) {
				roundKeys[keyIndex][0] = rows[0][j];
				roundKeys[keyIndex][1] = rows[1][j];
				roundKeys[keyIndex][2] = rows[2][j];

				substitute3(roundKeys[keyIndex]);
				rows[0][j] ^= expTable[keyIndex]; // Inplace bias
				keyIndex++;
				// Stop once every round key is filled
				if (keyIndex == roundCount + 1) {
					break;
				}
			}
			permuteKeyParts(rows, groups);
			mixKeyBytes(rows, groups);
		}
		for (int i = 0; i < 2 * groups; i++) {
			rows[0][i] = 0;
			rows[1][i] = 0;
			rows[2][i] = 0;
		}

		if (decrypt) {
			// Reverse the key schedule and apply the pseudo-Hadamard transform
			byte ki0;
			byte ki1;
			byte ki2;
			for (int i = 0; i < 5 * groups; i++) {
				ki0 = roundKeys[i][0];
				roundKeys[i][0] = roundKeys[roundCount - i][0];
				roundKeys[roundCount - i][0] = ki0;

				ki1 = roundKeys[i][1];
				roundKeys[i][1] = roundKeys[roundCount - i][1];
				roundKeys[roundCount - i][1] = ki1;

				ki2 = roundKeys[i][2];
				roundKeys[i][2] = roundKeys[roundCount - i][2];
				roundKeys[roundCount - i][2] = ki2;
			}
			for (int i2 = 1; i2 < roundCount; i2++) {
				pseudoHadamard(roundKeys[i2]);
			}
		}
	}

	private static final void xorInto(byte[] d, byte[] s) {
		d[0] ^= s[0];
		d[1] ^= s[1];
		d[2] ^= s[2];
	}

	// Permutation of the round keys parts.
	private static final void permuteKeyParts(byte[][] rows, int groups) {
		byte first1 = rows[1][0];
		byte first2 = rows[2][0];
		int pos1 = 0;
		int pos2 = 0;
		for (int i = 0; i < 2 * groups; i++) {
			int next1 = (pos1 + groups - 1) % (2 * groups);
			rows[1][pos1] = rows[1][next1];
			int next2 = (2 * groups + pos2 - 1) % (2 * groups);
			rows[2][pos2] = rows[2][next2];
			pos2 = next2;
			pos1 = next1;
		}
		// Put the saved first bytes back at the end of each cycle
		rows[1][pos1] = first1;
		rows[2][pos2] = first2;
	}

	private static final void pseudoHadamard(byte[] key) {
		int in0 = key[0];
		int in1 = key[1];
		int in2 = key[2];

		int j = (in0 ^ in1 ^ in2) & 0xff;
		j = doubleTable[j] & 0xff;
		byte i = doubleTable[j];

		key[0] = (byte) (key[0] ^ j);
		key[1] = (byte) (key[1] ^ i);
		key[2] = (byte) (key[2] ^ (j ^ i));
	}

	// Mixes the bytes of the key rows.
	private static final void mixKeyBytes(byte[][] rows, int groups) {
		for (int i = 0; i < 2 * groups; i++) {
			// Xor every row with a value derived from all three rows.
			byte mix = combinedTable[(rows[0][i] ^ rows[1][i] ^ rows[2][i]) & 0xff];

			rows[0][i] = (byte) (rows[0][i] ^ mix);
			rows[1][i] = (byte) (rows[1][i] ^ mix);
			rows[2][i] = (byte) (rows[2][i] ^ mix);
		}
	}

	private void encryptBlock(byte[] block) {
		xorInto(block, roundKeys[0]);
		for (int j = 1; j < roundCount; j++) {
			substitute3(block);
			pseudoHadamard(block);
			xorInto(block, roundKeys[j]);
		}
		substitute3(block);
		xorInto(block, roundKeys[roundCount]);
	}
}

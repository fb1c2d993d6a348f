/*
 * Null-tolerant array helpers: each one skips the work when an array argument is null, and
 * otherwise writes into an array it was given.
 */
package br.com.quatelio.util;

public class Arrays {
	/**
	 * Beyond the null check there is no bounds check, so an index past either array throws
	 * partway, leaving the bytes before it already copied.
	 */
	public static void copyArray(final byte[] out, final int offset, final byte[] in, final int index, final int tamanho) {
		if ((in != null) && (out != null)) {
			for (int z = 0; z < tamanho; z++) {
				out[offset + z] = in[index + z];
			}
		}
	}

	public static void fill(final byte[] block, final byte value) {
		if (block != null) {
			for (int i = 0; i < block.length; i++) {
				block[i] = value;
			}
		}
	}

	public static void fill(final int[] block, final int value) {
		if (block != null) {
			for (int i = 0; i < block.length; i++) {
				block[i] = value;
			}
		}
	}

	/**
	 * xor - computes exclusive-OR operation of 2 byte arrays
	 */

	public static void xor(final byte[] b1, final byte[] b2, final int len ) {
		if ((b1 != null) && (b2 != null)) {
			for (int i = 0; i < len; i++) {
				b2[i] ^= b1[i];
			}
		}
	}


}

/*
 * Static helpers that move data between byte arrays, lowercase hex text, digit strings and
 * primitive ints, longs and shorts, plus bitwise OR and shifts on byte arrays. The offset-based
 * get/set methods use big-endian order and throw IndexOutOfBoundsException when the value would
 * run past the array. getBEIntegerArray and getIntegerFromLE instead put the least significant
 * byte first and undo each other.
 */
package br.com.quatelio.util;

import br.scopus.security.random.SCPSecureRandom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* Classe para manipular array de byte e strings Hex
*
* <p> N b = 2*N x
*
*/
public class ByteUtils {
	public static byte []EBCDIC = {(byte) 0xF0, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4, (byte) 0xF5, (byte) 0xF6, (byte) 0xF7, (byte) 0xF8, (byte) 0xF9};

	/**
	 * byteArrayToHex
	 * @param block - Referencia do array de byte
	 * @return String Hex
	 */
	public static String byteArrayToHex (final byte []block)
	{
		final StringBuffer p = new StringBuffer();
		// Two lowercase hex characters per byte, so {0x0A, (byte) 0xFF} gives "0aff"; an empty
		// array gives "" and null throws NullPointerException.
		for (int i = 0; i < block.length; i++)
			p.append(hexFromByte(block[i]));

		return p.toString();
	}

	/**
	 * byteFromHex
	 * @param c - Referencia do caracter
	 * @return Byte
	 */
	public static byte byteFromHex (final char c)
	{
		byte byteHex = 0;
		// Any character outside 0-9, A-F and a-f falls through and yields 0, so 'g' reads the same
		// as '0'.
		if (c >= '0' && c <= '9')
		{
			byteHex = (byte)(c - '0');
		}
		else if (c >= 'A' && c <= 'F')
		{
			byteHex = (byte)((c - 'A')+10);
		}
		else if (c >= 'a' && c <= 'f')
		{
			byteHex = (byte)((c - 'a')+10);
		}
		return byteHex;
	}

	/**
	 * copyMSB
	 * @param source - Referencia do array de byte de origem
	 * @param dest - Referencia do array de byte de destino
	 * @return Array de byte de destino
	 */
	public static byte[] copyMSB(final byte[] source, final byte[] dest) {
		// Right-aligns source into dest, so {1,2} into a 4-byte array gives {0,0,1,2}. A longer
		// source loses its leading bytes. dest is modified and returned.
		for (int x = source.length - 1, y = dest.length - 1; x >= 0 && y >= 0; x--, y--) {
			dest[y] = source[x];
		}
		// The start index is negative when source is at least as long as dest, so in that case
		// nothing is cleared.
		for (int i = dest.length - source.length - 1; i >= 0; i--) {
			dest[i] = 0;
		}
		return dest;
	}

	/**
	 * fill - fills a byte array with random bytes
	 * @param block - Referencia do array de byte a ser preenchido
	 */
	public static void fill(final byte[] block) {
		final byte[] seed = new byte[4];
		// A new SCPSecureRandom is built on each call and given the current time through
		// addSeedMaterial before the block is filled in place.
		final SCPSecureRandom	   random = new SCPSecureRandom();
		random.addSeedMaterial(System.currentTimeMillis ());
		random.nextBytes(seed);
		random.nextBytes(block);
	}

	public static void fill(final byte[] block, final byte value) {
		for (int z = 0; z < block.length; z++) {
			block[z] = value;
		}
	}

	public static void fill(final int[] block, final int value) {
		for (int z = 0; z < block.length; z++) {
			block[z] = value;
		}
	}

	public static byte[] getBEIntegerArray(final int value) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(value);

		final byte[] bigEndian = baos.toByteArray();
		// DataOutputStream writes the int most significant byte first, and the loop reverses it,
		// so 0x01020304 returns {04, 03, 02, 01}.
		final byte[] littleEndian = new byte[4];
		for (int i = 0; i < 4; i++) {
			littleEndian[i] = bigEndian[bigEndian.length - (i + 1)];
		}

		return littleEndian;
	}

	public static int getIntValue(final byte[] block, final int i) {
		// i + 3 is the last index read; a negative i slips past this check and fails at the array
		// access instead.
		if ((i + 3) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + i);
		}
		// The & 0xFF stops sign extension, which would otherwise let a low byte such as (byte)
		// 0x80 OR ones into every higher bit; {0x12, 0x34, 0x56, 0x78} gives 0x12345678.
		return ((block[i] & 0xFF) << 24) | ((block[i + 1] & 0xFF) << 16) | ((block[i + 2] & 0xFF) << 8) | ((block[i + 3] & 0xFF));
	}

	public static int getIntegerFromLE (final byte[] data) throws IOException {
		final byte[] be = new byte[4];
		// Takes the last four bytes in reverse, so the final byte becomes the most significant:
		// {04, 03, 02, 01} gives 0x01020304, and fewer than four bytes throws
		// ArrayIndexOutOfBoundsException.
		for (int t = 0; t < 4; t++) {
			be[t] = data[data.length - (t + 1)];
		}
		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(be));
		return dis.readInt();
	}

	public static long getLongValue(final byte[] block, final int i) {
		if ((i + 7) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: " + i);
		}
		// Same big-endian layout as getIntValue over eight bytes; each byte is widened to long
		// before shifting, since an int shift by 32 or more would wrap the shift count.
		return (((long)(block[i] & 0xFF)) << 56) | (((long)(block[i + 1] & 0xFF)) << 48) | (((long)(block[i + 2] & 0xFF)) << 40) | (((long)(block[i + 3] & 0xFF)) << 32) | (((long)(block[i + 4] & 0xFF)) << 24) | (((long)(block[i + 5] & 0xFF)) << 16) | (((long)(block[i + 6] & 0xFF)) << 8) | ((block[i + 7] & 0xFF));
	}

	public static short getShortValue(final byte[] block, final int i) {
		if ((i + 1) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: " + i);
		}
		return (short) ((((short) (block[i] & 0xFF)) << 8) | ((short) (block[i + 1] & 0xFF)));
	}

	/**
	 * hexFrom4bits
	 * @param hex - Referencia de conversao
	 * @return Caracter representativo
	 */
	public static char hexFrom4bits(final byte hex)
	{
		char cHex = 0;

		switch (hex)
		{
			case 0:
				cHex = '0';
				break;
			case 1:
				cHex = '1';
				break;
			case 2:
				cHex = '2';
				break;
			case 3:
				cHex = '3';
				break;
			case 4:
				cHex = '4';
				break;
			case 5:
				cHex = '5';
				break;
			case 6:
				cHex = '6';
				break;
			case 7:
				cHex = '7';
				break;
			case 8:
				cHex = '8';
				break;
			case 9:
				cHex = '9';
				break;
			case 10:
				cHex = 'a';
				break;
			case 11:
				cHex = 'b';
				break;
			case 12:
				cHex = 'c';
				break;
			case 13:
				cHex = 'd';
				break;
			case 14:
				cHex = 'e';
				break;
			case 15:
				cHex = 'f';
				break;
			default:
				cHex = 0x0;
		}
		return cHex;
	}

	/**
	 * hexFromByte
	 * @param b1 Referencia de conversao
	 * @return String Hex
	 */
	public static String hexFromByte(final byte b1)
	{
		final char leftHex;
		final char rightHex;

		// b1 is sign-extended to int before >>> 4, and & 0x0F drops those extra bits, so (byte)
		// 0xA5 gives "a" then "5".
		leftHex = hexFrom4bits((byte) ((b1>>>4)&0x0F));
		rightHex = hexFrom4bits((byte) (b1 & 0x0F));

		final char []strHex = {leftHex,rightHex};

		return new String(strHex);
	}

	/**
	 * atualizacao para conversao Hexa para array de bytes
	 *
	 * @param hex
	 * @return byte[]
	 */
	public static byte []hexToByteArray(final String hex)
	{
		String padded = null;
		int x = hex.length();

		// An odd-length string gets a leading '0', so "abc" becomes "0abc" and decodes to {0x0A,
		// (byte) 0xBC}.
		if (x%2!=0)
		{
			padded = new String("0"+hex);
			x++;
		}
		else
		{
			padded = new String(hex);
		}
		final byte []bytes = new byte[x/2];
		byte bl;
		byte br;
		char cl;
		char cr;
		for (int i = 0; i < x; i+=2) {
			cl = padded.charAt(i); cr = padded.charAt(i+1);
			br = byteFromHex(cr);
			bl = byteFromHex(cl);
			// Both nibbles are 0 to 15, so the sum is at most 255 and the byte cast wraps "ff" to
			// -1, that is 0xFF.
			bytes[i/2]= (byte) ((bl<<4) + br);
		}
		return bytes;
	}

	public static boolean isZeroArray(final byte[] block) {
		boolean result = true;
		for (int i = 0; i < block.length; i++) {
			if (block[i] != 0x00) {
				result = false;
				break;
			}
		}
		return result;
	}

	public static byte[] opOr(final byte[] value1, final byte[] value2) {
		byte[] biggerValue;
		byte[] smallerValue;

		if (value1.length >= value2.length) {
			biggerValue = value1;
		} else {
			biggerValue = value2;
		}

		if (value1.length < value2.length) {
			smallerValue = value1;
		} else {
			smallerValue = value2;
		}

		final byte[] result = new byte[biggerValue.length];

		// The arrays are aligned from index 0, unlike copyMSB: {0x01} with {0x10, 0x20} gives
		// {0x11, 0x20}, with the tail of the longer array copied unchanged.
		for (int i = 0; i < smallerValue.length; i++) {
			result[i] = (byte) ((biggerValue[i] | smallerValue[i]) & 0xFF);
		}

		for (int i = smallerValue.length; i < biggerValue.length; i++) {
			result[i] = biggerValue[i];
		}

		return result;
	}

	public static byte[] random(final int sizeKey) {
		final byte[] value = new byte[sizeKey];
		final byte[] seed = new byte[4];
		final SCPSecureRandom	   random = new SCPSecureRandom();
		random.addSeedMaterial	(System.currentTimeMillis ());
		random.nextBytes		(seed);
		random.nextBytes		(value);
		return value;
	}

	public static void set16bytes(final int[] ints, final byte[] block) {
		// Writes four ints big-endian into bytes 0 to 15, so block needs at least 16 bytes and
		// ints at least four entries; set4ints reverses it.
		setIntValue(block, 0, ints[0]);
		setIntValue(block, 4, ints[1]);
		setIntValue(block, 8, ints[2]);
		setIntValue(block, 12, ints[3]);
	}

	public static void set4ints(final byte[] block, final int ints[]) {
		ints[0] = getIntValue(block, 0);
		ints[1] = getIntValue(block, 4);
		ints[2] = getIntValue(block, 8);
		ints[3] = getIntValue(block, 12);
	}

	public static void setIntValue(final byte[] block, final int i, final int value) {
		if ((i + 3) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int on index: " + i);
		}
		// The >>> and byte cast keep one 8-bit slice each, so 0x12345678 writes {0x12, 0x34, 0x56,
		// 0x78}, the inverse of getIntValue.
		block[i] = (byte) (value >>> 24);
		block[i + 1] = (byte) (value >>> 16);
		block[i + 2] = (byte) (value >>> 8);
		block[i + 3] = (byte) (value);
	}

	public static void setLongValue(final byte[] block, final int i, final long value) {
		if ((i + 7) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a long on index: " + i);
		}
		block[i] = (byte) (value >>> 56);
		block[i + 1] = (byte) (value >>> 48);
		block[i + 2] = (byte) (value >>> 40);
		block[i + 3] = (byte) (value >>> 32);
		block[i + 4] = (byte) (value >>> 24);
		block[i + 5] = (byte) (value >>> 16);
		block[i + 6] = (byte) (value >>> 8);
		block[i + 7] = (byte) (value);
	}

	public static void setShortValue(final byte[] block, final int i, final short value) {
		if ((i + 1) >= block.length) {
			throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create a short on index: " + i);
		}
		block[i] = (byte) (value >>> 8);
		block[i + 1] = (byte) (value);
	}

	public static byte[] shift(final byte[] block, final int shiftAmount) {
		final byte[] result = new byte[block.length];
		// A positive shiftAmount moves bits toward higher indices and a negative one toward index
		// 0, filling with zeros and keeping the length. Java's % keeps the dividend's sign, so for
		// -12 shiftModAmount is -4 and byteShiftAmount is -1.
		final int shiftModAmount = shiftAmount % 8;
		final int carryShift = 8 - shiftModAmount;
		final int byteShiftAmount = shiftAmount / 8;

		if (shiftAmount > 0) {
			for (int i = result.length - 1; (i - byteShiftAmount) >= 0; i--) {
				// {0x12, 0x34} shifted by 4 gives 0x03 at index 1, OR'd with 0x12 << 4 truncated
				// to 0x20, so 0x23, then 0x01 at index 0: {0x01, 0x23}.
				result[i] = (byte) ((block[i - byteShiftAmount] & 0xFF) >>> shiftModAmount);

				if ((i - byteShiftAmount) > 0) {
					result[i] = (byte) (result[i] | (block[i - byteShiftAmount - 1] << carryShift));
				}
			}
		} else { // shiftAmount <= 0
			// {0x12, 0x34} shifted by -4 gives {0x23, 0x40}; a negative byteShiftAmount ends the
			// loop early, leaving the last positions zero, and a shiftAmount of 0 copies the
			// array.
			for (int i = 0; ((i - byteShiftAmount) < result.length); i++) {
				result[i] = (byte) (block[i - byteShiftAmount] << -shiftModAmount);

				if (((i - byteShiftAmount + 1) < result.length)) {
					result[i] = (byte) (result[i] | (((block[i - byteShiftAmount + 1]) & 0xFF) >>> (8 + shiftModAmount)));
				}
			}
		}
		return result;
	}

	public static byte[] stringParaByteArrayEBCDI(final String value) {
		final byte[] result = new byte[value.length()];

		for (int i=0; i<result.length; i++) {
			// Each character must be a single digit; anything else makes Integer.parseInt throw
			// NumberFormatException.
			result[i] = EBCDIC[Integer.parseInt(value.substring(i, i+1))];
		}

		return result;
	}

}

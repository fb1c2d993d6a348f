package br.com.quatelio.util;

public class URLUTF8Encoder {

	/**
	 * Expects a value in 0..255 and writes two uppercase hex digits, e.g. 47 gives "%2F".
	 */
	private static String percentHex(int value) {
		int unidade = value%16; // mod(operador)
		int dezena = (value-unidade)/16;
		final String listaHex = "0123456789ABCDEF"; // quick-n-dirty

		return "%"+listaHex.charAt(dezena)+listaHex.charAt(unidade);
	}

	/**
	 * Encode a string to the "x-www-form-urlencoded" form, enhanced
	 * with the UTF-8-in-URL proposal. This is what happens:
	 *
	 * <ul>
	 * <li><p>The ASCII characters 'a' through 'z', 'A' through 'Z',
	 *        and '0' through '9' remain the same.
	 *
	 * <li><p>The unreserved characters - _ . ! ~ * ' ( ) remain the same.
	 *
	 * <li><p>The space character ' ' is converted into a plus sign '+'.
	 *
	 * <li><p>All other ASCII characters are converted into the
	 *        3-character string "%xy", where xy is
	 *        the two-digit hexadecimal representation of the character
	 *        code
	 *
	 * <li><p>All non-ASCII characters are encoded in two steps: first
	 *        to a sequence of 2, 3 or 4 bytes, using the UTF-8 algorithm;
	 *        secondly each of these bytes is encoded as "%xx".
	 * </ul>
	 *
	 * @param s The string to be encoded
	 * @return The encoded string
	 */

	public static String encode(String s) {
		// Each char is encoded on its own: up to 0x7F as one byte, up to 0x7FF as two bytes, and
		// the rest as three, except surrogate pairs, which are encoded together as four.
		StringBuffer sbuf = new StringBuffer();
		int len = s.length();

		for (int i = 0; i < len; i++) {
			int ch = (int) s.charAt(i);
			if ('A' <= ch && ch <= 'Z') // caracteres 'A'..'Z'
			{
				sbuf.append((char) ch);
			} else if ('a' <= ch && ch <= 'z') // caracteres 'a'..'z'
			{
				sbuf.append((char) ch);
			} else if ('0' <= ch && ch <= '9') // caracteres '0'..'9'
			{
				sbuf.append((char) ch);
			} else if (ch == ' ') // space
			{
				sbuf.append('+');
			} else if (ch == '-' || ch == '_' // unreserved
					|| ch == '.' || ch == '!' || ch == '~' || ch == '*'
					|| ch == '\'' || ch == '(' || ch == ')') {
				sbuf.append((char) ch);
			} else if (ch <= 0x007f) // other ASCII
			{
                sbuf.append(percentHex(ch));
			} else if (ch <= 0x07FF) // non-ASCII <= 0x7FF
			{
				// Two-byte form, e.g. 'é' (0xE9) becomes %C3%A9.
				sbuf.append(percentHex( 0xc0 | (ch >> 6) ));
				sbuf.append(percentHex( 0x80 | (ch & 0x3F) ));
			} else if (Character.isHighSurrogate((char) ch) && i + 1 < len
					&& Character.isLowSurrogate(s.charAt(i + 1))) // supplementary
			{
				int cp = Character.toCodePoint((char) ch, s.charAt(++i));
				sbuf.append(percentHex( 0xf0 | (cp >> 18) ));
				sbuf.append(percentHex( 0x80 | ((cp >> 12) & 0x3F) ));
				sbuf.append(percentHex( 0x80 | ((cp >> 6) & 0x3F) ));
				sbuf.append(percentHex( 0x80 | (cp & 0x3F) ));
			} else // 0x7FF < ch <= 0xFFFF
			{
				// Three-byte form, e.g. 0x20AC becomes %E2%82%AC.
				sbuf.append(percentHex( 0xe0 | (ch >> 12) ));
				sbuf.append(percentHex( 0x80 | ((ch >> 6) & 0x3F) ));
				sbuf.append(percentHex( 0x80 | (ch & 0x3F) ));
			}
		}

		return sbuf.toString();
	}

}

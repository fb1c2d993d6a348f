package br.com.quatelio.util;

/**
 * Classe para apoio ao manuseio de strings.
 */
public class StringUtils {

	/**
	 * Replaces all occurrences of
	 * oldStr(String) with newStr(String)
	 * in the input String.  Returns a new String
	 * with the new values.
	 */

	public static String replace(final String in, final String oldStr, final String newStr) {
		// With no occurrence of oldStr the same input instance is returned. Otherwise matches are
		// searched only in the input, so inserted text is never scanned again.
		final StringBuffer sb = new StringBuffer();
		String pre = "";
		int firstOldStr = in.indexOf(oldStr);
		int srtPos = 0;
		while (firstOldStr != -1 && firstOldStr < in.length()) {
			pre = in.substring(srtPos, firstOldStr);
			sb.append(pre);
			sb.append(newStr);
			srtPos = firstOldStr + oldStr.length();
			firstOldStr = in.indexOf(oldStr, srtPos);
		}

		if (srtPos == 0) {
			return in;
		} else {
			sb.append(in.substring(srtPos));
			return sb.toString();
		}
	}
}

package br.com.quatelio.cmc7;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe para extração de CMC7 válidos a partir de texto "grosseiros".
 */
public class CMC7StringParser {

	private char c1 = '!';
	private char c2 = '^';
	private char c3 = '/';

	public CMC7StringParser() {

	}

	/**
	 * Controls must be distinct non-digits, because marks and band digits are told apart by
	 * character and located with indexOf.
	 */
	public CMC7StringParser(char c1, char c2, char c3) throws IllegalArgumentException {

		if (isDigit(c1) || isDigit(c2) || isDigit(c3)) {
			throw new IllegalArgumentException("Controles não podem ser dígitos: (" + c1 + ", " + c2 + ", " + c3 + ")");
		}
		else if (c1 == c2 || c2 == c3 || c1 == c3) {
			throw new IllegalArgumentException("Controles não podem ser iguais: (" + c1 + ", " + c2 + ", " + c3 + ")");
		}

		this.c1 = c1;
		this.c2 = c2;
		this.c3 = c3;
	}

	@Deprecated
	public CMC7 parseTexto(String text) {
		return parseBlock(text);
	}

	/**
	 * Identifica a primeira ocorrência de um código CMC7 válido em um bloco de
	 * texto, dividido em linhas por quaisquer combinações de (\\r)?(\\n).
	 * 
	 * @see #parseLine(String)
	 * 
	 * @param text
	 *            bloco de texto
	 * @return primeiro código CMC7 identificado, ou null
	 */
	public CMC7 parseBlock(String text) {

		String[] linhas = text.split("\\r?\\n");

		CMC7 cmc7;
		for (int i = 0; i < linhas.length; i++) {
			cmc7 = parseLine(linhas[i]);

			if (cmc7 != null) {
				return cmc7;
			}
		}

		return null;
	}

	/**
	 * @deprecated use {@link #parseLine(String)}.
	 * 
	 * @param text
	 *            texto onde procurar o primeiro CMC7
	 * @return CMC7 identificado ou null
	 */
	@Deprecated
	public CMC7 parseLinha(String text) {
		return parseLine(text);
	}

	/**
	 * Identifica o primeiro CMC7 válido na linha de texto, usando os
	 * caracteres de controle informados no construtor, ou '!', '^' e '/'
	 * quando sem parâmetros.
	 * 
	 * @param text
	 *            linha de texto
	 * @return primeiro CMC7 identificado, ou null
	 */
	public CMC7 parseLine(String text) {
		return parseLine(text, null);
	}

	/**
	 * Identifica o primeiro CMC7 válido na linha de texto, usando os
	 * caracteres de controle informados no construtor, ou '!', '^' e '/'
	 * quando sem parâmetros.
	 * <p>
	 * As posições encontradas (no texto sem espaços) são gravadas no array:
	 * <ul>
	 * <li>Posição 0: primeira ocorrência do caractere 'c1'</li>
	 * <li>Intervalo [1 8]: posição de cada dígito da banda 1</li>
	 * <li>Posição 9: segunda ocorrência do caractere 'c1'</li>
	 * <li>Intervalo [10 19]: posição de cada dígito da banda 2</li>
	 * <li>Posição 20: fim da banda 2</li>
	 * <li>Intervalo [21 32]: posição de cada dígito da banda 3</li>
	 * <li>Posição 33: fim da banda 3</li>
	 * </ul>
	 * 
	 * @param text
	 *            linha de texto
	 * @param outIndices
	 *            array para as posições encontradas, ou null
	 * @return primeiro CMC7 identificado, ou null
	 * @throws IllegalArgumentException
	 *             caso o array de indexação não possua 34 itens ou mais
	 */
	public CMC7 parseLine(String text, int[] outIndices) {

		if (outIndices != null && outIndices.length < (CMC7.NUM_CHARS + 4))
			throw new IllegalArgumentException("Invalid output size: " + outIndices.length);
		// The 30 to 62 character bounds apply to the raw text, before the spaces are removed.
		if (text.length() > CMC7.NUM_CHARS * 2 + 2 || text.length() < CMC7.NUM_CHARS) {
			return null;
		}

		String merged = text.replaceAll(" ", "");

		{

			int index, indexA1 = -1, indexA2 = -1;
			List<Integer> ocorrenciasA = new ArrayList<Integer>();

			for (index = merged.indexOf(c1, 0); index >= 0; index = merged.indexOf(c1, index + 1)) {
				ocorrenciasA.add(new Integer(index));
			}

			CMC7 cmc7 = null;
			switch (ocorrenciasA.size()) {

			case 0:
				return null;

			case 1:
				indexA1 = ocorrenciasA.get(0).intValue();
				int indexB = merged.indexOf(c2, indexA1 + 1);

				if (indexB >= 0) {

					// From an opening c1, c2 lies at least 1 + 8 + 1 + 10 = 20 further on; from a
					// closing c1, at least 10 + 1 = 11. Below 11 nothing is tried.
					int dif = indexB - indexA1;

					// a única ocorrência de c1 pode ser a inicial ou a final da banda 1
					if (dif >= 20) {
						indexA2 = indexA1 + CMC7.BANDA1_LENGTH + 1;
					} else if (dif >= 11) {
						indexA2 = indexA1;
						indexA1 = indexA2 - CMC7.BANDA1_LENGTH - 1;

						if (indexA1 < -1) {
							indexA1 = indexA2 = -1;
						}
					}

					if (indexA1 >= -1 && indexA2 >= 0) {
						cmc7 = parseIndex(merged, indexA1, indexA2, outIndices);
					}
				}

				return cmc7;

			default:
				// Consecutive pairs of c1 are tried in order, and the first pair giving a valid
				// CMC7 wins.
				for (int i = 0; i < ocorrenciasA.size() - 1; i++) {
					indexA1 = ocorrenciasA.get(i).intValue();
					indexA2 = ocorrenciasA.get(i + 1).intValue();

					cmc7 = parseIndex(merged, indexA1, indexA2, outIndices);

					if (cmc7 != null) return cmc7;
				}

				return null;
			}
		}

	}

	private CMC7 parseIndex(String text, int indexA1, int indexA2, int[] outIndices) {

		CMC7 cmc7 = null;

		// Band 1 must be exactly the 8 characters between the two c1.
		if (indexA1 < -1 || indexA2 < 0 || (indexA2 - indexA1 - 1) != CMC7.BANDA1_LENGTH) {
			return null;
		}

		// Each search skips the positions too close to leave room for the band before the mark.
		int indexB = text.indexOf(c2, indexA2 + CMC7.BANDA2_LENGTH);
		int indexC;

		if (indexB >= 0) {
			indexC = text.indexOf(c3, indexB + CMC7.BANDA3_LENGTH);
		} else {
			indexC = text.indexOf(c3, indexA2 + CMC7.BANDA2_LENGTH + CMC7.BANDA3_LENGTH);
		}

		// Sem 'c3' após a banda 3, aceita 'c2' ou 'c1' logo em seguida como
		// delimitador final.
		if (indexB >= 0 && indexC < 0) {
			// Checks indexB + 12 to indexB + 14, stopping at the end of the text.
			for (int j = 0; j < 3; j++) {
				int indexTmp = indexB + CMC7.BANDA3_LENGTH + j;
				if (indexTmp >= text.length()) break;

				char tmp = text.charAt(indexTmp);
				if (tmp == c2 || tmp == c1) {
					indexC = indexTmp;
					break;
				}
			}
		}

		// With no c2 but c3 exactly 24 after the closing c1, c2 is placed 11 after it. Example:
		// indexA2 9 and indexC 33 give indexB 20, as in the documented layout.
		if (indexB < 0 && indexC >= 0 && (indexC - indexA2) == (2 + CMC7.BANDA2_LENGTH + CMC7.BANDA3_LENGTH)) {
			indexB = indexA2 + 1 + CMC7.BANDA2_LENGTH;
		}

		if (indexB < 0 || indexC < 0) {
			return null;
		}

		// Each end mark moves back over non-digits, so the band ends at the last digit before it.
		for (; indexB > 0 && !isDigit(text.charAt(indexB - 1)); indexB--)
			;

		for (; indexC > 0 && !isDigit(text.charAt(indexC - 1)); indexC--)
			;

		int size2 = indexB - indexA2 - 1;
		int size3 = indexC - indexB - 1;
		// Extra characters are noise ahead of the band. A negative count means the band is too
		// short, and the pair is rejected.
		int extra2 = size2 - CMC7.BANDA2_LENGTH;
		int extra3 = size3 - CMC7.BANDA3_LENGTH;

		if (extra2 < 0 || extra3 < 0) {
			return null;
		}

		// Caso haja lixo entre as bandas, testa os deslocamentos possíveis até
		// encontrar um CMC7 válido.
		int i, j;
		int startB, startC, endB, endC;

		String banda1, banda2, banda3;

		banda1 = text.substring(indexA1 + 1, indexA2);

		// Windows of 10 and 12 characters start against each mark and shift left one step at a
		// time. With extra2 2 and extra3 1, up to 6 combinations are tried, each required to be
		// all digits.
		out: for (i = 0; i <= extra2; i++) {
			for (j = 0; j <= extra3; j++) {

				startB = indexB - CMC7.BANDA2_LENGTH - i;
				startC = indexC - CMC7.BANDA3_LENGTH - j;
				endB = indexB - i;
				endC = indexC - j;

				banda2 = text.substring(startB, endB);
				banda3 = text.substring(startC, endC);

				if (!isNumeric(banda1) || !isNumeric(banda2) || !isNumeric(banda3)) continue;

				cmc7 = new CMC7(banda1, banda2, banda3);

				if (cmc7.valido()) {
					// Indices are written only for a valid result; otherwise outIndices is left
					// unchanged.
					fillIndices(indexA1, indexA2, indexB, indexC, indexA1 + 1, startB, startC, outIndices);
					break out;
				} else {
					cmc7 = null;
				}
			}
		}

		return cmc7;
	}

	private static void fillIndices(int a1, int a2, int b, int c, int block1, int block2, int block3, int[] outIndices) {

		if (outIndices != null) {

			outIndices[0] = a1;
			for (int i = 0; i < CMC7.BANDA1_LENGTH; i++)
				outIndices[i + 1] = block1 + i;

			outIndices[9] = a2;
			for (int i = 0; i < CMC7.BANDA2_LENGTH; i++)
				outIndices[i + 10] = block2 + i;

			outIndices[20] = b;
			for (int i = 0; i < CMC7.BANDA3_LENGTH; i++)
				outIndices[21 + i] = block3 + i;

			outIndices[33] = c;
		}
	}

	private static boolean isNumeric(String string) {
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (!isDigit(c)) return false;
		}

		return true;
	}

	/**
	 * Identifica se o caractere é um dígito.
	 * 
	 * @return verdadeiro se o caractere vai de '0' a '9', inclusive.
	 */
	private static boolean isDigit(char c) {
		// Only ASCII '0' to '9' counts. Character.isDigit would also accept digits from other
		// scripts.
		return (c >= '0' && c <= '9');
	}
}

package br.com.quatelio.cmc7;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Classe para extração de CMC7 válidos a partir de textos.<br>
 * <br>
 * <b>Uso</b>: chamar o método {@link #parseTexto(String)}<br>
 * 
 * @see CMC7
 * @see CMC7Tokenizer
 * @see #parseTexto
 */
@Deprecated
public class CMC7Parser {

	/**
	 * Returns the first line that yields a fully valid CMC7, or null.
	 */
	public static CMC7 parseTexto(String text) {

		String[] linhas;

		linhas = text.split("\\r?\\n");

		CMC7 cmc7;
		for (int i = 0; i < linhas.length; i++) {
			cmc7 = parseLinha(linhas[i], true);

			if (cmc7 != null) {
				return cmc7;
			}
		}

		return null;
	}

	public static CMC7 parseLinha(String text, boolean apenasCMC7Valido) {

		CMC7Tokenizer tokenizer = new CMC7Tokenizer(text);
		Hashtable<Integer, Vector<CMC7>> cmc7s;

		if (tokenizer.hasNext()) {

			// candidatos agrupados pelo número de bandas válidas
			cmc7s = new Hashtable<Integer, Vector<CMC7>>(3);
			cmc7s.put(1, new Vector<CMC7>());
			cmc7s.put(2, new Vector<CMC7>());
			cmc7s.put(3, new Vector<CMC7>());

			while (tokenizer.hasNext()) {
				try {
					CMC7 cmc7;
					String[] bandas = tokenizer.next();
					int numBandasOk;

					cmc7 = new CMC7(bandas);

					numBandasOk = cmc7.numBandasOk();

					// Candidates with no valid band or an invalid tipificacao are dropped.
					if (numBandasOk > 0 && cmc7.isTipificacaoOk()) {
						cmc7s.get(numBandasOk).add(cmc7);
					}
				} catch (NumberFormatException e) {
					// candidato descartado
				}
			}

			Vector<CMC7> ok3 = cmc7s.get(3);

			// A result is returned only when unique. Several three-band candidates give null
			// without falling back to the two-band ones.
			if (apenasCMC7Valido) {
				return (ok3.size() == 1 && ok3.get(0).valido()) ? ok3.get(0) : null;
			}

			else if (ok3.size() == 1) {
				return ok3.get(0);
			}

			else if (ok3.size() > 1) {
				return null;
			}

			Vector<CMC7> ok2 = cmc7s.get(2);

			if (ok2.size() == 1) {
				return ok2.get(0);
			}
		}

		return null;
	}

}

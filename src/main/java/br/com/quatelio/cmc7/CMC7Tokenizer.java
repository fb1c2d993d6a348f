/*
 * Splits a space-separated CMC7 line into three bands of 8, 10 and 12 characters, then lists every
 * possible alignment when the bands carry extra characters. The constructor first reduces the text
 * to exactly three pieces, by keeping them, merging them or re-splitting them evenly. prepara then
 * works out the surplus in each band, and next steps through the surplus offsets like an odometer
 * until hasNext turns false.
 */
package br.com.quatelio.cmc7;

import java.util.StringTokenizer;
import java.util.Vector;

class CMC7Tokenizer {

	/**
	 * Exactly three band strings, or null when the whole input is shorter than 30 characters.
	 */
	private String[] tokens;
	
	/**
	 * Surplus characters in each band beyond its fixed width; each value is the largest start
	 * offset next may use.
	 */
	private int extra1 = -1;
	private int extra2 = -1;
	private int extra3 = -1;
	
	private int pos1 = 0;
	private int pos2 = 0;
	private int pos3 = 0;
	
	private boolean fim = false;

	public CMC7Tokenizer(String input) {
		if (input.contains("\n") || input.contains("\r")) {
			throw new IllegalArgumentException("Chars CR and LF not allowed.");
		}
		StringTokenizer st = new StringTokenizer(input, " ");
		Vector<String> v = new Vector<String>();
		while (st.hasMoreTokens()) {
			v.add(st.nextToken());
		}
		if (v.size() == 3) {
			buildTokensOk(v);
		} else if (v.size() == 4) {
			buildTokensMerge(v);
		} else {
			buildTokensSplit(v);
		}
		prepara();
	}
	
	private void buildTokensOk(Vector<String> v) {
		String token1 = v.get(0);
		String token2 = v.get(1);
		String token3 = v.get(2);
		if (token1.length() >= 8 && token2.length() >= 10 && token3.length() >= 12) {
			tokens = new String[3];
			tokens[0] = v.get(0);
			tokens[1] = v.get(1);
			tokens[2] = v.get(2);
		} else {
			buildTokensSplit(v);
		}
	}
	
	private void buildTokensSplit(Vector<String> v) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<v.size(); i++) {
			sb.append(v.get(i));
		}
		// Example: 33 characters give extras 3, pad 1 and resto 0, so index2 is 9 and index3 is
		// 20, giving pieces of 9, 11 and 13 characters; 31 characters give pad 0 and resto 1, so
		// the pieces are 9, 10 and 12.
		int extras = sb.length() - (8 + 10 + 12);
		if (extras < 0) {
			tokens = null;
		} else {
			int pad = extras / 3;
			int resto = extras % 3;
			int index1 = 0;
			int index2 = pad + 8 + (resto > 0 ? 1 : 0);
			int index3 = index2 + 10 + pad + (resto > 1 ? 1 : 0);
			tokens = new String[3];
			tokens[0] = sb.substring(index1, index2);
			tokens[1] = sb.substring(index2, index3);
			tokens[2] = sb.substring(index3);
		}
	}
	
	private void buildTokensMerge(Vector<String> v) {
		// Removes the shortest piece (the first one on ties) and glues it to a neighbour until
		// three remain; with four pieces this runs once.
		while (v.size() > 3) {

			int menorBandaLength = Integer.MAX_VALUE;
			int menorBanda = -1;
			for (int j=0; j<v.size(); j++) {
				String candidato = v.get(j);
				if (candidato.length() < menorBandaLength) {
					menorBanda = j;
					menorBandaLength = candidato.length();
				}
			}
			
			String removida = v.remove(menorBanda);
			
			// Se o elemento removido é de um digito, vai ser sempre agregado
			// ao elemento do lado. Senão, escolhe o lado com menor tamanho. 
			boolean juntarProximo;
			boolean juntarAnterior;
			
			if (removida.length() == 1) {
				
				// After the removal, menorBanda indexes the former next piece, so a single
				// character joins the next piece unless it was the last one.
				juntarProximo = menorBanda < v.size() ? true : false;
				juntarAnterior = juntarProximo ? false : true;
				
			} else {
				
				int length1 = Integer.MAX_VALUE;
				int length2 = Integer.MAX_VALUE;
	
				if (menorBanda > 0) {
					length1 = v.get(menorBanda-1).length();
				}
				if (menorBanda < v.size()) {
					length2 = v.get(menorBanda).length();
				}
				// A missing neighbour counts as Integer.MAX_VALUE, so the one side that exists is
				// chosen; on equal lengths the next piece wins.
				juntarAnterior = length1 < length2 ? true : false;
				juntarProximo = juntarAnterior ? false : true;
				
			}
			
			if (juntarAnterior) {
				
				String antes = v.get(menorBanda-1);
				v.set(menorBanda-1, antes + removida);
				
			} else if (juntarProximo) {
				
				String proximo = v.get(menorBanda);
				v.set(menorBanda, removida + proximo);
				
			}
			
		}
		tokens = new String[3];
		tokens[0] = v.get(0);
		tokens[1] = v.get(1);
		tokens[2] = v.get(2);
	}
	
	/**
	 * Any band shorter than its width ends the enumeration at once; otherwise bands 2 and 3 drop
	 * their last character when they have surplus, which shrinks their offset range by one.
	 */
	private void prepara() {
		fim = tokens == null ? true : false;
		if (!fim) {
			this.extra1 = tokens[0].length() - 8;
			this.extra2 = tokens[1].length() - 10;
			this.extra3 = tokens[2].length() - 12;
			if (this.extra1 < 0 || this.extra2 < 0 || this.extra3 < 0) {
				fim = true;
			} else {
				if (this.extra2 > 0) {
					tokens[1] = tokens[1].substring(0, tokens[1].length()-1);
					this.extra2 -= 1;
				}
				if (this.extra3 > 0) {
					tokens[2] = tokens[2].substring(0, tokens[2].length()-1);
					this.extra3 -= 1;
				}
			}
		}
	}
	
	public String[] next() {
		if (fim) {
			return null;
		} else {
			// Returns the current triple of windows and then advances; there are
			// (extra1+1)*(extra2+1)*(extra3+1) triples in all, e.g. 2 for extras 1, 0, 0.
			String banda1 = tokens[0].substring(pos1, pos1 + 8);
			String banda2 = tokens[1].substring(pos2, pos2 + 10);
			String banda3 = tokens[2].substring(pos3, pos3 + 12);
			// pos1 wraps to 0 after extra1 and carries into pos2, which carries into pos3;
			// overflowing pos3 marks the end.
			pos1++;
			if (pos1 > this.extra1) {
				pos1 = 0;
				pos2++;
			}
			if (pos2 > this.extra2) {
				pos2 = 0;
				pos3++;
			}
			if (pos3 > this.extra3) {
				fim = true;
			}
			return new String[] {banda1, banda2, banda3};
		}
	}
	
	public boolean hasNext() {
		return !fim;
	}

}

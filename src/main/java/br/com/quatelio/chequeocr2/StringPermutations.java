/*
 * Lists every string formed by picking one alternative per position from a sequence of Tesseract
 * character choices. add trims each CharChoice with 0.75 and keeps a running product of the set
 * sizes. generate returns an empty list when that product exceeds 100 or has gone negative from
 * overflow; otherwise it fills the list by depth-first recursion over the positions.
 */
package br.com.quatelio.chequeocr2;

import com.googlecode.tesseract.android.CharChoice;

import java.util.ArrayList;
import java.util.List;

class StringPermutations {
    private List<CharChoice> mSequence;
    private long mPermutations;

    public StringPermutations() {
        mSequence = new ArrayList<>();
        // Starts at 1, the empty product, so a sequence with no positions generates a single empty
        // string.
        mPermutations = 1;
    }

    public void add(CharChoice chars) {
        chars = chars.trim(0.75);
        if(chars.size() > 0) {
            mSequence.add(chars);
            // Positions whose trimmed set is empty are skipped and add no character; set sizes 2,
            // 3 and 1 give 6 strings.
            mPermutations *= chars.size();
        }
    }

    public List<String> generate() {
        // Too many (or overflowed) combinations: give up
        if (mPermutations > 100 || mPermutations < 0) return new ArrayList<>();
        List<String> list = new ArrayList<>();
        int[] variation = new int[mSequence.size()];
        permutation(list, 0, variation);
        return list;
    }

    /**
     * variation[i] holds the choice picked for position i; each level sets its slot and recurses,
     * so the last position varies fastest, e.g. {a,b}{x,y} gives ax, ay, bx, by.
     */
    public void permutation(List<String> list, int index, int[] variation) {
        if (index >= mSequence.size()) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < variation.length; i++) {
                CharChoice chars = mSequence.get(i);
                String str = chars.choices[variation[i]];
                sb.append(str);
            }
            list.add(sb.toString());
        }
        else {
            CharChoice chars = mSequence.get(index);
            for(int i = 0; i < chars.size(); i++) {
                variation[index] = i;
                permutation(list, index + 1, variation);
            }
        }
    }

    @Override
    public String toString() {
        // An empty sequence prints as "{}"; otherwise each CharChoice's own text is joined with no
        // separator.
        if (mSequence.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (CharChoice chars : mSequence) {
                sb.append(chars.toString());
            }
            return sb.toString();
        }
        else return "{}";
    }
}

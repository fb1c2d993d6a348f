/*
 * Holds the outcome of one OCR pass: the text, overall and per-character confidences, all
 * characters and the valid ones, an angle and the parsed CMC7, tagged with the pass index. Only
 * cmc7 can be reassigned after construction.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cmc7.CMC7;

class OCRResult {
    public final String text;
    public final int confidence;
    public final int[] confidences;
    public final CharData[] characters;
    public final CharData[] validCharacters;
    public final double angle;
    public CMC7 cmc7;
    public final int ocrIndex;

    /**
     * Null text, cmc7 and confidences, zero confidence, NaN angle, but empty character arrays, so
     * callers can loop over characters without null checks.
     */
    public static  OCRResult newEmpty(int ocrIndex){
        return new OCRResult(null, null, 0, null, new CharData[0], new CharData[0], Double.NaN, ocrIndex);
    }

    public OCRResult(CMC7 cmc7, String text, int confidence, int[] confidences, CharData[] characters, CharData[] validCharacters, double angle, int index) {
        this.cmc7 = cmc7;
        this.text = text;
        this.confidence = confidence;
        this.confidences = confidences;
        this.characters = characters;
        this.validCharacters = validCharacters;
        this.angle = angle;
        this.ocrIndex = index;
    }
}

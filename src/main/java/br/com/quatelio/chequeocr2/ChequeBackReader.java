/*
 * Reader for cheque backs that only supplies its own thresholding, MinMaxThresholding(.01f, .025f,
 * .1f), to the base reader.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cv.color.thresholding.MinMaxThresholding;
import br.com.quatelio.cv.color.thresholding.Thresholding;

class ChequeBackReader extends ChequeBaseReader {

	@Override
	protected Thresholding buildChequeThresholding() {
		return new MinMaxThresholding(.01f, .025f, .1f);
	}
}

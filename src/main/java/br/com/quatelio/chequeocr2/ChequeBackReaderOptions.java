/*
 * Options for the back reader; each constructor passes dpi, and optionally width and height,
 * straight to ChequeBaseOptions.
 */
package br.com.quatelio.chequeocr2;

public class ChequeBackReaderOptions extends ChequeBaseOptions {

    public ChequeBackReaderOptions() {
        super();
    }

    public ChequeBackReaderOptions(float dpi) {
        super(dpi);
    }

    public ChequeBackReaderOptions(float dpi, float width, float height) {
        super(dpi, width, height);
    }
}

/*
 * Validator that delegates entirely to BarcodeCheck.checkDigit, so a string passes only when that
 * check-digit test accepts it.
 */
package br.com.quatelio.android.barcode;

import br.com.quatelio.barcode.boleto.BarcodeCheck;

public class ValidadorITF44 implements Validador {

    @Override
    public boolean validar(String barcode) {
        return BarcodeCheck.checkDigit(barcode);
    }
    
}

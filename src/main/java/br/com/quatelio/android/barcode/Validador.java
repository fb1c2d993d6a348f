/*
 * Contract for accepting a decoded barcode string; returns true when the string is valid.
 */
package br.com.quatelio.android.barcode;

public interface Validador {
    
    boolean validar(String barcode);

}

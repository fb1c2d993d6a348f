/*
 * Receives the flag result: on, off, or failure of the check.
 */
package br.com.elnoza.integrador.cinnecta;

public interface CinnectaStatusCallback {
    void isEnable();
    void isDisable();
    void error();
}

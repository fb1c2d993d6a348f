/*
 * Reports the outcome of device authentication: onSuccess carries no data, and onError carries a
 * message.
 */
package br.com.elnoza.indfinanc.interfaces;

public interface IIndicesFinanceirosAuthentication {
    void onSuccess();
    void onError(String message);
}

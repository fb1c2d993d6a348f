/*
 * Callback reporting a SOAP call's text result or its failure.
 */
package br.com.elnoza.integrador.network.soap.utils;

public interface OnRequest {

    void onSuccess(String result);

    void onError(Exception e);

}

/*
 * Holds a request's outcome: the HTTP status, which stays null if no response arrived, and an
 * error text that defaults to empty.
 */
package br.com.elnoza.integrador.videocall.obj;

public class CadastroDispositivoRetornoVO {

    public Integer StatusCode;

    public String ExceptionMessage = "";
}

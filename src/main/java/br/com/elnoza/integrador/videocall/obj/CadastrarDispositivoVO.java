/*
 * Carries the device fields that CadastrarDispositivoHttpRequest serializes to JSON with Gson.
 * Strings default to empty; the Integer and Boolean fields default to null.
 */
package br.com.elnoza.integrador.videocall.obj;

public class CadastrarDispositivoVO {
    public String Agencia = "";
    public String Conta = "";
    public String NomeDispositivo = "";
    public String HashToken = "";
    public Integer TipoDispositivo;
    public Integer Segmentos;
    public Boolean TermoUso;
}

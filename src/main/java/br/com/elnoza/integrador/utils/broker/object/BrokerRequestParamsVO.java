/*
 * Parameters for all three methods; each task sets only its own fields, and Gson omits the fields
 * left null.
 */
package br.com.elnoza.integrador.utils.broker.object;

public class BrokerRequestParamsVO {

    public String tipoAplicativo;
    public String deviceId;
    public String token;
    public String plataforma;
    public String desabilitar;

    public String chave;
    public String idMensagem;

}

package br.com.elnoza.integrador.partners;

/**
 * Boleto a pagar no internet banking: a linha digitável/código de barras, vindo da consulta ao
 * parceiro (JSON {"boleto": ...}) ou da leitura pela câmera.
 */
public class InfosBoleto {

    private String boleto;

    public InfosBoleto() {
    }

    public InfosBoleto(String boleto) {
        this.boleto = boleto;
    }

    public String getBoleto() {
        return boleto;
    }
}

package br.com.elnoza.integrador.network.soap.utils;

/**
 * Par nome/valor de um parâmetro de uma chamada SOAP (ver SoapRequest).
 */
public class SoapParameters {

    private final String name;
    private final String value;

    public SoapParameters(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

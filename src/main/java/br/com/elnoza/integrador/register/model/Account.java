package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Conta enviada na consulta de documentos pendentes: agência e conta com dígito, sem zeros à
 * esquerda.
 */
public class Account implements Serializable {

    @SerializedName("Agencia")
    private String agencia;

    @SerializedName("Conta")
    private String conta;

    public Account(String agencia, String conta) {
        this.agencia = agencia;
        this.conta = conta;
    }
}

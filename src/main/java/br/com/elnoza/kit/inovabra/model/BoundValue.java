package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

/**
 * Valor vinculado (bloqueado) da conta, no resumo do saldo.
 */
public class BoundValue {

    @SerializedName("descricao")
    private String description;

    @SerializedName("valor")
    private Double value;
}

package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

/**
 * Limite pré-aprovado disponível ao cliente, no resumo do saldo.
 */
public class LimitPreAvailable {

    @SerializedName("descricao")
    private String description;

    @SerializedName("valor")
    private Double value;
}

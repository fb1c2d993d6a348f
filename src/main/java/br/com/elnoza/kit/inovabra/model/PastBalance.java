package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Saldo anterior ao período de um extrato.
 */
public class PastBalance {

    @SerializedName("data")
    private Date date;

    @SerializedName("valor")
    private Double value;

    public Double getValue() {
        return value;
    }
}

/*
 * Gson-mapped card bill with totals, limits, holder data and the list of EntryCard items. The
 * class declares no accessors, so its private fields are reached only by reflection, such as
 * Gson's.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CardStatement {

    @SerializedName("cotacaoDolar")
    private Double cotacaoDolar;

    @SerializedName("limiteCompra")
    private Double limiteDeCompra;

    @SerializedName("limiteSaque")
    private Double limiteDeSaque;

    @SerializedName("nomeTitular")
    private String nomeDoTitular;

    @SerializedName("numeroCartao")
    private String numeroDoCartao;

    @SerializedName("pagamentoMinimo")
    private Double pagamentoMinimo;

    @SerializedName("saldo")
    private Double saldo;

    @SerializedName("totalFatura")
    private Double totalFatura;

    /**
     * Gson builds the object through the implicit no-arg constructor, so an absent key leaves this
     * empty list instead of null.
     */
    @SerializedName("lancamentos")
    private List<EntryCard> lancamentos = new ArrayList<>();
}

package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Uma moeda da lista de cotações: símbolo, nome e o pregão do dia.
 */
public class CURRENCy {

    @Expose
    private String SYMBOL;
    @Expose
    private String NAME;
    @Expose
    @SerializedName("DAY_TRADING")
    private DAYTRADING DAYTRADING;
}

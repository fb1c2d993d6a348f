package br.com.elnoza.integrador.indexes.obj.indicadores;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Um indicador econômico: descrição, símbolo e o histórico mensal (variação no mês, no ano e em
 * 12 meses).
 */
public class INDEX {

    @Expose
    private String DESCRIPTION;
    @Expose
    private Integer SYMBOL;
    @Expose
    @SerializedName("TRADING_HISTORY")
    private List<TRADINGHISTORY> TRADINGHISTORY = new ArrayList<TRADINGHISTORY>();
}

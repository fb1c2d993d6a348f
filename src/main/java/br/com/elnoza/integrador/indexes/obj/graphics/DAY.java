package br.com.elnoza.integrador.indexes.obj.graphics;

import com.google.gson.annotations.Expose;

/**
 * Um ponto do gráfico de um índice: a data e o valor do dia.
 */
public class DAY {

    @Expose
    private String DATE;
    @Expose
    private Double VALUE;
}

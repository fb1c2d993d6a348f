package br.com.elnoza.integrador.indexes.obj.moedas;

import com.google.gson.annotations.Expose;

/**
 * Valor com unidade da cotação (JSON: UNIT, VALUE).
 */
public class CURRENTCHANGE {

    @Expose
    private String UNIT;
    @Expose
    private Double VALUE;
}

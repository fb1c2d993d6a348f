package br.com.elnoza.integrador.indexes.obj.cotacoes;

import com.google.gson.annotations.Expose;

/**
 * Valor com unidade da cotação (JSON: UNIT, VALUE).
 */
public class MINIMUMPRICE {

    @Expose
    private String UNIT;
    @Expose
    private Double VALUE;
}

package br.com.elnoza.integrador.indexes.obj.indices;

import com.google.gson.annotations.Expose;

/**
 * Valor com unidade da cotação (JSON: UNIT, VALUE).
 */
public class MINIMUMPOINTS {

    @Expose
    private String UNIT;
    @Expose
    private Double VALUE;
}

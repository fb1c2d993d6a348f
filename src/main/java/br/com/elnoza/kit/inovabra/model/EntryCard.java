/*
 * Gson-mapped line of a card bill, held in CardStatement's list, with a date, a description, the
 * installment number and count, an entry number and two amounts. The installment number and count
 * are stored separately, and nothing here checks that one is no larger than the other. Date
 * parsing follows the Gson instance's date settings, since no format is given here.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EntryCard {

    @SerializedName("dataLancamento")
    private Date dataLancamento;

    @SerializedName("descricao")
    private String descricao;

    /**
     * Integer fields follow Gson's int parsing: a value such as 2.5, or one above 2147483647,
     * aborts parsing with a JsonSyntaxException, while an absent key leaves null.
     */
    @SerializedName("numeroParcela")
    private Integer numeroDaParcela;

    @SerializedName("numeroLancamento")
    private Integer numeroDoLancamento;

    @SerializedName("quantidadeParcelas")
    private Integer quantidadeDeParcelas;

    /**
     * valorOrigem and valorReal are both read as given; neither is computed from the other here.
     */
    @SerializedName("valorOrigem")
    private Double valorOrigem;

    @SerializedName("valorReal")
    private Double valorReal;

    public Date getDataLancamento() {
        return dataLancamento;
    }

    public String getDescricao() {
        return descricao;
    }

    public Integer getNumeroDaParcela() {
        return numeroDaParcela;
    }

    public Integer getNumeroDoLancamento() {
        return numeroDoLancamento;
    }

    public Integer getQuantidadeDeParcelas() {
        return quantidadeDeParcelas;
    }

    public Double getValorOrigem() {
        return valorOrigem;
    }

    public Double getValorReal() {
        return valorReal;
    }

    public void setDataLancamento(Date dataLancamento) {
        this.dataLancamento = dataLancamento;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setNumeroDaParcela(Integer numeroDaParcela) {
        this.numeroDaParcela = numeroDaParcela;
    }

    public void setNumeroDoLancamento(Integer numeroDoLancamento) {
        this.numeroDoLancamento = numeroDoLancamento;
    }

    public void setQuantidadeDeParcelas(Integer quantidadeDeParcelas) {
        this.quantidadeDeParcelas = quantidadeDeParcelas;
    }

    public void setValorOrigem(Double valorOrigem) {
        this.valorOrigem = valorOrigem;
    }

    public void setValorReal(Double valorReal) {
        this.valorReal = valorReal;
    }
}

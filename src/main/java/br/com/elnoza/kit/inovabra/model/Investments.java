/*
 * Gson-mapped investment entry: a balance value with its codes and a description, exposed through
 * plain accessors. balanceValue is a Double, so amounts are binary floating point; for example,
 * 0.1 plus 0.2 gives 0.30000000000000004, so sums over several entries may need rounding before
 * display or comparison.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

public class Investments {

    @SerializedName("valorSaldo")
    private Double balanceValue;

    /**
     * The three code fields are Strings stored as sent, so leading zeros are kept.
     */
    @SerializedName("codigo")
    private String cod;

    @SerializedName("codigoCampoSaldo")
    private String codBalanceField;

    @SerializedName("codigoComplemento")
    private String codComplement;

    @SerializedName("descricao")
    private String description;

    public Double getBalanceValue() {
        return balanceValue;
    }

    public String getCod() {
        return cod;
    }

    public String getCodBalanceField() {
        return codBalanceField;
    }

    public String getCodComplement() {
        return codComplement;
    }

    public String getDescription() {
        return description;
    }

    public void setBalanceValue(Double balanceValue) {
        this.balanceValue = balanceValue;
    }

    public void setCod(String cod) {
        this.cod = cod;
    }

    public void setCodBalanceField(String codBalanceField) {
        this.codBalanceField = codBalanceField;
    }

    public void setCodComplement(String codComplement) {
        this.codComplement = codComplement;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Gson-mapped single entry of an account statement, held in BankStatementResult's list: dates,
 * value, running balance, CPMF debit data, code, document number, text and origin. The fields are
 * independent, and nothing here checks that the balance follows from the value or that the dates
 * are ordered. No date format is given in these classes, so how the two Date keys are parsed
 * depends on the Gson instance's configuration.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EntryAccount {

    @SerializedName("dataLancamentoConta")
    private Date accEntryDate;

    @SerializedName("saldo")
    private Double balance;

    @SerializedName("dataDebitoCPMF")
    private Date debitCPMFDate;

    @SerializedName("valorDebitoCPMF")
    private Double debitCPMFValue;

    /**
     * Boxed Integer, so a JSON value outside the int range fails: 3000000000 is above 2147483647
     * and makes Gson throw a JsonSyntaxException that aborts the whole parse.
     */
    @SerializedName("codigoLancamento")
    private Integer entryCode;

    @SerializedName("valor")
    private Double entryValue;

    @SerializedName("historico")
    private String historic;

    /**
     * Same int range limit as entryCode; an absent key leaves null.
     */
    @SerializedName("numeroDocumento")
    private Integer numeroDocumento;

    @SerializedName("origem")
    private String origin;

    public Date getAccEntryDate() {
        return accEntryDate;
    }

    public Double getBalance() {
        return balance;
    }

    public Date getDebitCPMFDate() {
        return debitCPMFDate;
    }

    public Double getDebitCPMFValue() {
        return debitCPMFValue;
    }

    public Integer getEntryCode() {
        return entryCode;
    }

    public Double getEntryValue() {
        return entryValue;
    }

    public String getHistoric() {
        return historic;
    }

    public Integer getNumeroDocumento() {
        return numeroDocumento;
    }

    public String getOrigin() {
        return origin;
    }

    public void setAccEntryDate(Date accEntryDate) {
        this.accEntryDate = accEntryDate;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public void setDebitCPMFDate(Date debitCPMFDate) {
        this.debitCPMFDate = debitCPMFDate;
    }

    public void setDebitCPMFValue(Double debitCPMFValue) {
        this.debitCPMFValue = debitCPMFValue;
    }

    public void setEntryCode(Integer entryCode) {
        this.entryCode = entryCode;
    }

    public void setEntryValue(Double entryValue) {
        this.entryValue = entryValue;
    }

    public void setHistoric(String historic) {
        this.historic = historic;
    }

    public void setNumeroDocumento(Integer numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }
}

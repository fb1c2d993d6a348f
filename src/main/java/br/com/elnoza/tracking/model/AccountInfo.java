/*
 * Holds one registered account for Gson to write under the capitalised keys Agency, Account,
 * AccountName and Ownership. It is Serializable, as is Navigation, which holds it.
 */
package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Conta cadastrada no aplicativo, como vai no relatório: agência, conta com dígito, nome dado à
 * conta e titularidade.
 */
public class AccountInfo implements Serializable {

    @SerializedName("Agency")
    private String agency;
    @SerializedName("Account")
    private String account;
    @SerializedName("AccountName")
    private String accountName;
    /**
     * This is a primitive int, so an account whose ownership was never set is written as 0 rather
     * than left out.
     */
    @SerializedName("Ownership")
    private int ownership;

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setOwnership(int ownership) {
        this.ownership = ownership;
    }
}

/*
 * Shared body of the three statement wrappers, each of which reads it from a different JSON key;
 * it carries the entry list, the prior balance and the totals. Every field is a reference or boxed
 * type, so a key missing from the JSON leaves its field null.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BankStatementResult {

    /**
     * Unlike the card and payee lists, this list has no initializer, so an absent key yields null
     * rather than an empty list.
     */
    @SerializedName("lancamentos")
    private List<EntryAccount> accountEntries;

    @SerializedName("tipoMovimentacao")
    private Boolean kindHandling;

    @SerializedName("saldoAnterior")
    private PastBalance pastBalance;

    @SerializedName("totalMovimentacao")
    private TotalStatement totalStatement;

    public List<EntryAccount> getAccountEntries() {
        return accountEntries;
    }

    public Boolean getKindHandling() {
        return kindHandling;
    }

    public PastBalance getPastBalance() {
        return pastBalance;
    }

    public TotalStatement getTotalStatement() {
        return totalStatement;
    }

    public void setAccountEntries(List<EntryAccount> accountEntries) {
        this.accountEntries = accountEntries;
    }

    public void setKindHandling(Boolean kindHandling) {
        this.kindHandling = kindHandling;
    }

    public void setPastBalance(PastBalance pastBalance) {
        this.pastBalance = pastBalance;
    }

    public void setTotalStatement(TotalStatement totalStatement) {
        this.totalStatement = totalStatement;
    }
}

/*
 * Wraps a BankStatementResult read from the lancamentosFuturos key; unlike BankStatement, it
 * inherits no account fields, so only that nested object is mapped.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

public class FutureBankStatement {

    @SerializedName("lancamentosFuturos")
    private BankStatementResult bankStatementResult;

    public BankStatementResult getBankStatementResult() {
        return bankStatementResult;
    }

    public void setBankStatementResult(BankStatementResult bankStatementResult) {
        this.bankStatementResult = bankStatementResult;
    }
}

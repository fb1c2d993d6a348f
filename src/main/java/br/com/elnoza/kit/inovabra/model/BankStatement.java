/*
 * Holds a Gson-mapped account statement: the account fields inherited from GeneralAccountInfo plus
 * the period's movements, read from the movimentacaoPeriodo key into a BankStatementResult.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

public class BankStatement extends GeneralAccountInfo {

    @SerializedName("movimentacaoPeriodo")
    private BankStatementResult bankStatementResult;

    public BankStatementResult getBankStatementResult() {
        return bankStatementResult;
    }

    public void setBankStatementResult(BankStatementResult bankStatementResult) {
        this.bankStatementResult = bankStatementResult;
    }
}

/*
 * Query operations offered to clients once authenticated. List results go to
 * IIndicesFinanceirosCallback, and day series go to IIndicesFinanceirosStockGraphCallback.
 */
package br.com.elnoza.indfinanc.interfaces;

public interface IIndicesFinanceirosFacade {

    /**
     * Interface constants are implicitly public static final. The facade passes this text to
     * onError when no valid session exists.
     */
    String MSG_NOT_AUTHENTICATED = "Problem on authentication!";

    void getMoedas (IIndicesFinanceirosCallback callback);

    void getIndices(IIndicesFinanceirosCallback callback);

    void getIndicesGrafico(IIndicesFinanceirosStockGraphCallback callback, String stockCode, String quantityDays);

    void getIndicadores(IIndicesFinanceirosCallback callback, String quantityMonths);

    void getIndicadoresGrafico(IIndicesFinanceirosCallback callback, String indexCode, String quantityMonths);

    void getCotacoes(IIndicesFinanceirosCallback callback);

    void getCotacoesGrafico(IIndicesFinanceirosStockGraphCallback callback, String stockCode, String quantityDays);
}

/*
 * Receives a graph query's result as Day rows, or an error message instead.
 */
package br.com.elnoza.indfinanc.interfaces;

import br.com.elnoza.indfinanc.domain.Day;

import java.util.List;

public interface IIndicesFinanceirosStockGraphCallback {
    void onSuccess(List<Day> days);
    void onError(String msgError);
}

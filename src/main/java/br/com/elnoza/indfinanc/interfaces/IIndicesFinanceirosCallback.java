/*
 * Receives a query's result as a list of CustomObject, or an error message instead.
 */
package br.com.elnoza.indfinanc.interfaces;

import br.com.elnoza.indfinanc.domain.CustomObject;

import java.util.List;

public interface IIndicesFinanceirosCallback {
    void onSuccess(List<CustomObject> msgObject);
    void onError(String msgError);
}

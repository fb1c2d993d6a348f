/*
 * Wraps IndicesFinanceirosService behind a session check. The constructor validates the device ID,
 * then creates the service and starts authentication, which reports through the authentication
 * callback. Each query method forwards to the matching service call. If no service exists or
 * isSessionValid() returns false, it calls onError with MSG_NOT_AUTHENTICATED instead, so no
 * request is made.
 */
package br.com.elnoza.indfinanc.facades;

import android.support.annotation.NonNull;

import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosAuthentication;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosCallback;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosFacade;
import br.com.elnoza.indfinanc.interfaces.IIndicesFinanceirosStockGraphCallback;
import br.com.elnoza.indfinanc.repository.IndicesFinanceirosService;

public class IndicesFinanceirosFacade implements IIndicesFinanceirosFacade {
    /**
     * Stays null when the constructor rejects the device ID, which is why every query method
     * checks it before calling the service.
     */
    private IndicesFinanceirosService service;

    public IndicesFinanceirosFacade(@NonNull String deviceID, IIndicesFinanceirosAuthentication callback) {
        if (deviceID == null || deviceID.isEmpty()) {
            callback.onError("This deviceID is invalid!");
        } else {
            this.service = new IndicesFinanceirosService(deviceID);
            service.autenticate(callback);
        }
    }

    @Override
    public void getMoedas(IIndicesFinanceirosCallback callback) {
        if (service != null && service.isSessionValid()) {
            service.getCurrencySymbols(callback);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    @Override
    public void getIndices(IIndicesFinanceirosCallback callback) {
        if (service != null && service.isSessionValid()) {
            service.getStockMarketSymbols(callback);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    /**
     * The result arrives as Day rows through the stock graph callback. stockCode and quantityDays
     * are passed through unchanged.
     */
    @Override
    public void getIndicesGrafico(IIndicesFinanceirosStockGraphCallback callback, String stockCode, String quantityDays) {
        if (service != null && service.isSessionValid()) {
            service.getStockMarketGraphData(callback, stockCode, quantityDays);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    /**
     * quantityMonths is forwarded as given; nothing here checks that it is numeric.
     */
    @Override
    public void getIndicadores(IIndicesFinanceirosCallback callback, String quantityMonths) {
        if (service != null && service.isSessionValid()) {
            service.getIndexSymbols(callback, quantityMonths);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    /**
     * Unlike the other two graph methods, this one delivers its result as a CustomObject list
     * through IIndicesFinanceirosCallback.
     */
    @Override
    public void getIndicadoresGrafico(IIndicesFinanceirosCallback callback, String indexCode, String quantityMonths) {
        if (service != null && service.isSessionValid()) {
            service.getIndexGraphData(callback, indexCode, quantityMonths);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    @Override
    public void getCotacoes(IIndicesFinanceirosCallback callback) {
        if (service != null && service.isSessionValid()) {
            service.getShareQuotes(callback);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }

    /**
     * Uses the same Day-based callback as getIndicesGrafico, but calls the share quotes graph
     * service.
     */
    @Override
    public void getCotacoesGrafico(IIndicesFinanceirosStockGraphCallback callback, String stockCode, String quantityDays) {
        if (service != null && service.isSessionValid()) {
            service.getShareQuotesGraphData(callback, stockCode, quantityDays);
        } else {
            callback.onError(MSG_NOT_AUTHENTICATED);
        }
    }
}

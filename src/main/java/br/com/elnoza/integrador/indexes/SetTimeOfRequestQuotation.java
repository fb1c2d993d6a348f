package br.com.elnoza.integrador.indexes;

import br.com.elnoza.integrador.indexes.obj.cotacoes.Shares;
import br.com.elnoza.integrador.indexes.obj.indices.StockMarkets;
import br.com.elnoza.integrador.indexes.obj.moedas.Currencies;

/**
 * Interface para usar como callback nas requisições das cotações, para controlar os requests
 */
public interface SetTimeOfRequestQuotation
{

    void callBackTimeOf(Shares url);

    void callBackTimeOf(Currencies url);

    void callBackTimeOf(StockMarkets timeFeed);

}

package br.com.elnoza.integrador.card;

/**
 * Dados que o aplicativo de cartões passa para o pagamento de fatura (link
 * BDNAndroidCartoes?...): os do cartão, ou o código de pagamento consultado.
 */
public class InfosConsultaCodigoPagamento extends InfosCard {

    private String codigoPagamento;

    public void setCodigoPagamento(String codigoPagamento) {
        this.codigoPagamento = codigoPagamento;
    }
}

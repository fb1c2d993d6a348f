package br.com.elnoza.integrador.card;

/**
 * Dados que o aplicativo de cartões passa para o pagamento de fatura (link
 * BDNAndroidCartoes?...): sessão, usuário logado, BIN e parte do número do cartão; ou o código
 * de pagamento consultado.
 */
public class InfosConsultaCodigoPagamento {

    private String sessao;
    private String identiﬁcadorUsuarioLogado;
    private String numeroBin;
    private String numeroParcialCartao;
    private String codigoPagamento;

    public String getSessao() {
        return sessao;
    }

    public void setSessao(String sessao) {
        this.sessao = sessao;
    }

    public String getIdentiﬁcadorUsuarioLogado() {
        return identiﬁcadorUsuarioLogado;
    }

    public void setIdentiﬁcadorUsuarioLogado(String identiﬁcadorUsuarioLogado) {
        this.identiﬁcadorUsuarioLogado = identiﬁcadorUsuarioLogado;
    }

    public String getNumeroBin() {
        return numeroBin;
    }

    public void setNumeroBin(String numeroBin) {
        this.numeroBin = numeroBin;
    }

    public String getNumeroParcialCartao() {
        return numeroParcialCartao;
    }

    public void setNumeroParcialCartao(String numeroParcialCartao) {
        this.numeroParcialCartao = numeroParcialCartao;
    }

    public void setCodigoPagamento(String codigoPagamento) {
        this.codigoPagamento = codigoPagamento;
    }
}

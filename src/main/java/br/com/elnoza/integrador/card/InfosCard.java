/*
 * Mutable holder for four card-query strings: session, logged-in user identifier, BIN number and
 * partial card number. It does no validation or formatting, and each value is whatever its setter
 * last received.
 */
package br.com.elnoza.integrador.card;

public class InfosCard {

    private String sessao;
    private String identificadorUsuarioLogado;
    private String numeroBin;
    private String numeroParcialCartao;

    /**
     * Leaves every field null until the matching setter runs.
     */
    public InfosCard() {
    }

    public String getSessao() {
        return sessao;
    }

    public void setSessao(String sessao) {
        this.sessao = sessao;
    }

    public String getIdentificadorUsuarioLogado() {
        return identificadorUsuarioLogado;
    }

    public void setIdentificadorUsuarioLogado(String identificadorUsuarioLogado) {
        this.identificadorUsuarioLogado = identificadorUsuarioLogado;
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
}

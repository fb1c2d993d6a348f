/*
 * Gson-mapped reply of a limit query: processing and return codes, a message, device and account
 * identifiers, document and protocol numbers, card and limit types, and available and total limits
 * for two account kinds. Every field carries @Expose, which takes effect only if the Gson instance
 * excludes unexposed fields; then a field added without it is silently ignored in both reading and
 * writing. The fields are independent: setters store their argument as is, and nothing here
 * derives a total from an available value or checks that the available value does not exceed the
 * total.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Limite {
    @Expose
    @SerializedName("codigoControleProcessamento")
    private String codigoControleProcessamento;
    @Expose
    @SerializedName("codigoMensagemRetorno")
    private String codigoMensagemRetorno;
    @Expose
    @SerializedName("codigoMidia")
    private Long codigoMidia;
    /**
     * A String here, whereas ConsultaFavorecido maps the same key to Long, so a reply code is
     * compared as text in this class: "0" and "00" count as different values.
     */
    @Expose
    @SerializedName("codigoRetorno")
    private String codigoRetorno;
    @Expose
    @SerializedName("codigoServico")
    private String codigoServico;
    /**
     * dispositivo and indicadorDispositivo are two independent Strings; nothing here ties the
     * indicator to the device value.
     */
    @Expose
    @SerializedName("dispositivo")
    private String dispositivo;
    @Expose
    @SerializedName("indicadorDispositivo")
    private String indicadorDispositivo;
    @Expose
    @SerializedName("mensagemRetorno")
    private String mensagemRetorno;
    /**
     * Account, branch, document, control, protocol and transaction numbers are Strings, so leading
     * zeros and any non-digit characters are kept exactly as received.
     */
    @Expose
    @SerializedName("numeroAgencia")
    private String numeroAgencia;
    @Expose
    @SerializedName("numeroConta")
    private String numeroConta;
    @Expose
    @SerializedName("numeroControle")
    private String numeroControle;
    @Expose
    @SerializedName("numeroDocumento")
    private String numeroDocumento;
    @Expose
    @SerializedName("numeroProtocolo")
    private String numeroProtocolo;
    @Expose
    @SerializedName("numeroTransacao")
    private String numeroTransacao;
    @Expose
    @SerializedName("tipoCartao")
    private String tipoCartao;
    @Expose
    @SerializedName("tipoLimite")
    private String tipoLimite;
    /**
     * The Long limits reject fractional JSON numbers: a value such as 150.75 makes Gson throw a
     * JsonSyntaxException and abort the whole parse, while 150.0 is accepted as 150. A missing key
     * leaves null, so unboxing to long throws NullPointerException.
     */
    @Expose
    @SerializedName("valorLimiteDisponivelContaCorrente")
    private Long valorLimiteDisponivelContaCorrente;
    /**
     * Held alongside the numeric available limit for the current account; the two are read
     * independently, so nothing keeps the text in step with the Long when either setter is called
     * alone.
     */
    @Expose
    @SerializedName("valorLimiteDisponivelContaCorrenteString")
    private String valorLimiteDisponivelContaCorrenteString;
    /**
     * Only the current-account available limit has a String twin; the savings limits are numeric
     * only.
     */
    @Expose
    @SerializedName("valorLimiteDisponivelContaPoupanca")
    private Long valorLimiteDisponivelContaPoupanca;
    /**
     * Available and total limits are separate keys, and no method here relates them; a difference
     * such as 1000 minus 400 giving 600 has to be computed by callers.
     */
    @Expose
    @SerializedName("valorLimiteTotalContaCorrente")
    private Long valorLimiteTotalContaCorrente;
    @Expose
    @SerializedName("valorLimiteTotalContaPoupanca")
    private Long valorLimiteTotalContaPoupanca;

    public String getCodigoControleProcessamento() {
        return codigoControleProcessamento;
    }

    public String getCodigoMensagemRetorno() {
        return codigoMensagemRetorno;
    }

    public Long getCodigoMidia() {
        return codigoMidia;
    }

    public String getCodigoRetorno() {
        return codigoRetorno;
    }

    public String getCodigoServico() {
        return codigoServico;
    }

    public String getDispositivo() {
        return dispositivo;
    }

    public String getIndicadorDispositivo() {
        return indicadorDispositivo;
    }

    public String getMensagemRetorno() {
        return mensagemRetorno;
    }

    public String getNumeroAgencia() {
        return numeroAgencia;
    }

    public String getNumeroConta() {
        return numeroConta;
    }

    public String getNumeroControle() {
        return numeroControle;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public String getNumeroProtocolo() {
        return numeroProtocolo;
    }

    public String getNumeroTransacao() {
        return numeroTransacao;
    }

    public String getTipoCartao() {
        return tipoCartao;
    }

    public String getTipoLimite() {
        return tipoLimite;
    }

    public Long getValorLimiteDisponivelContaCorrente() {
        return valorLimiteDisponivelContaCorrente;
    }

    public String getValorLimiteDisponivelContaCorrenteString() {
        return valorLimiteDisponivelContaCorrenteString;
    }

    public Long getValorLimiteDisponivelContaPoupanca() {
        return valorLimiteDisponivelContaPoupanca;
    }

    public Long getValorLimiteTotalContaCorrente() {
        return valorLimiteTotalContaCorrente;
    }

    public Long getValorLimiteTotalContaPoupanca() {
        return valorLimiteTotalContaPoupanca;
    }

    public void setCodigoControleProcessamento(String codigoControleProcessamento) {
        this.codigoControleProcessamento = codigoControleProcessamento;
    }

    public void setCodigoMensagemRetorno(String codigoMensagemRetorno) {
        this.codigoMensagemRetorno = codigoMensagemRetorno;
    }

    public void setCodigoMidia(Long codigoMidia) {
        this.codigoMidia = codigoMidia;
    }

    public void setCodigoRetorno(String codigoRetorno) {
        this.codigoRetorno = codigoRetorno;
    }

    public void setCodigoServico(String codigoServico) {
        this.codigoServico = codigoServico;
    }

    public void setDispositivo(String dispositivo) {
        this.dispositivo = dispositivo;
    }

    public void setIndicadorDispositivo(String indicadorDispositivo) {
        this.indicadorDispositivo = indicadorDispositivo;
    }

    public void setMensagemRetorno(String mensagemRetorno) {
        this.mensagemRetorno = mensagemRetorno;
    }

    public void setNumeroAgencia(String numeroAgencia) {
        this.numeroAgencia = numeroAgencia;
    }

    public void setNumeroConta(String numeroConta) {
        this.numeroConta = numeroConta;
    }

    public void setNumeroControle(String numeroControle) {
        this.numeroControle = numeroControle;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public void setNumeroProtocolo(String numeroProtocolo) {
        this.numeroProtocolo = numeroProtocolo;
    }

    public void setNumeroTransacao(String numeroTransacao) {
        this.numeroTransacao = numeroTransacao;
    }

    public void setTipoCartao(String tipoCartao) {
        this.tipoCartao = tipoCartao;
    }

    public void setTipoLimite(String tipoLimite) {
        this.tipoLimite = tipoLimite;
    }

    public void setValorLimiteDisponivelContaCorrente(Long valorLimiteDisponivelContaCorrente) {
        this.valorLimiteDisponivelContaCorrente = valorLimiteDisponivelContaCorrente;
    }

    public void setValorLimiteDisponivelContaCorrenteString(String valorLimiteDisponivelContaCorrenteString) {
        this.valorLimiteDisponivelContaCorrenteString = valorLimiteDisponivelContaCorrenteString;
    }

    public void setValorLimiteDisponivelContaPoupanca(Long valorLimiteDisponivelContaPoupanca) {
        this.valorLimiteDisponivelContaPoupanca = valorLimiteDisponivelContaPoupanca;
    }

    public void setValorLimiteTotalContaCorrente(Long valorLimiteTotalContaCorrente) {
        this.valorLimiteTotalContaCorrente = valorLimiteTotalContaCorrente;
    }

    public void setValorLimiteTotalContaPoupanca(Long valorLimiteTotalContaPoupanca) {
        this.valorLimiteTotalContaPoupanca = valorLimiteTotalContaPoupanca;
    }
}

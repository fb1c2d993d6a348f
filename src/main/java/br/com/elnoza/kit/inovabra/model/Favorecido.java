/*
 * Gson-mapped payee record returned in ConsultaFavorecido's list, holding identity, bank, branch
 * and account data, and flags. Each field is annotated with @Expose, so when the Gson instance
 * excludes unexposed fields, a new field left unannotated is neither read nor written. The fields
 * are independent holders: setters store whatever they get, and nothing here validates one field
 * or derives it from another.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Favorecido {
    /**
     * The two Boolean flags are boxed: a missing key leaves null, and code that unboxes them to
     * boolean, for example in an if condition, throws NullPointerException.
     */
    @Expose
    @SerializedName("cadastradoAgencia")
    private Boolean cadastradoAgencia;
    /**
     * Bank, branch and account numbers and their check digits are Strings, so leading zeros, as in
     * 0012, survive where numeric fields would drop them.
     */
    @Expose
    @SerializedName("codigoBanco")
    private String codigoBanco;
    /**
     * Long, so a JSON number with a fractional part, or one beyond the long range, makes Gson's
     * parse fail rather than round.
     */
    @Expose
    @SerializedName("codigoMidia")
    private Long codigoMidia;
    @Expose
    @SerializedName("cpfCnpj")
    private String cpfCnpj;
    /**
     * Stored apart from cpfCnpj; setting one never updates the other, so code that changes the raw
     * value must also set this one to keep the two consistent.
     */
    @Expose
    @SerializedName("cpfCnpjFormatado")
    private String cpfCnpjFormatado;
    @Expose
    @SerializedName("digitoAgencia")
    private String digitoAgencia;
    @Expose
    @SerializedName("digitoConta")
    private String digitoConta;
    @Expose
    @SerializedName("isbp")
    private String isbp;
    @Expose
    @SerializedName("nome")
    private String nome;
    @Expose
    @SerializedName("numeroAgencia")
    private String numeroAgencia;
    @Expose
    @SerializedName("numeroConta")
    private String numeroConta;
    @Expose
    @SerializedName("pessoaJuridica")
    private Boolean pessoaJuridica;
    @Expose
    @SerializedName("tipoConta")
    private String tipoConta;

    public Boolean getCadastradoAgencia() {
        return cadastradoAgencia;
    }

    public String getCodigoBanco() {
        return codigoBanco;
    }

    public Long getCodigoMidia() {
        return codigoMidia;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public String getCpfCnpjFormatado() {
        return cpfCnpjFormatado;
    }

    public String getDigitoAgencia() {
        return digitoAgencia;
    }

    public String getDigitoConta() {
        return digitoConta;
    }

    public String getIsbp() {
        return isbp;
    }

    public String getNome() {
        return nome;
    }

    public String getNumeroAgencia() {
        return numeroAgencia;
    }

    public String getNumeroConta() {
        return numeroConta;
    }

    public Boolean getPessoaJuridica() {
        return pessoaJuridica;
    }

    public String getTipoConta() {
        return tipoConta;
    }

    public void setCadastradoAgencia(Boolean cadastradoAgencia) {
        this.cadastradoAgencia = cadastradoAgencia;
    }

    public void setCodigoBanco(String codigoBanco) {
        this.codigoBanco = codigoBanco;
    }

    public void setCodigoMidia(Long codigoMidia) {
        this.codigoMidia = codigoMidia;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public void setCpfCnpjFormatado(String cpfCnpjFormatado) {
        this.cpfCnpjFormatado = cpfCnpjFormatado;
    }

    public void setDigitoAgencia(String digitoAgencia) {
        this.digitoAgencia = digitoAgencia;
    }

    public void setDigitoConta(String digitoConta) {
        this.digitoConta = digitoConta;
    }

    public void setIsbp(String isbp) {
        this.isbp = isbp;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setNumeroAgencia(String numeroAgencia) {
        this.numeroAgencia = numeroAgencia;
    }

    public void setNumeroConta(String numeroConta) {
        this.numeroConta = numeroConta;
    }

    public void setPessoaJuridica(Boolean pessoaJuridica) {
        this.pessoaJuridica = pessoaJuridica;
    }

    public void setTipoConta(String tipoConta) {
        this.tipoConta = tipoConta;
    }
}

/*
 * Package-private abstract base holding the account-level fields of a statement reply;
 * BankStatement extends it, and Gson reads these inherited fields when it parses that subclass.
 * Because it is abstract, it is never built directly, so its fields exist only as part of a
 * subclass instance.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

abstract class GeneralAccountInfo {

    @SerializedName("conta")
    private Long accNumber;

    @SerializedName("cobrancaAutomatica")
    private Boolean automaticPay;

    @SerializedName("mensagem")
    private Message message;

    /**
     * The two Date fields follow the Gson instance's date settings, since no format is given here;
     * an absent key leaves null.
     */
    @SerializedName("dataProximoPagamentoINSS")
    private Date nextPaymentDateINSS;

    @SerializedName("dataVencimentoINSS")
    private Date payDateINSS;

    /**
     * The status values are free Strings with no check against a fixed set, so any text the JSON
     * holds is stored as is.
     */
    @SerializedName("statusContaCorrente")
    private String statusCC;

    @SerializedName("statusContaPoupanca")
    private String statusCP;

    @SerializedName("statusINSS")
    private String statusINSS;

    public Long getAccNumber() {
        return accNumber;
    }

    public Boolean getAutomaticPay() {
        return automaticPay;
    }

    public Message getMessage() {
        return message;
    }

    public Date getNextPaymentDateINSS() {
        return nextPaymentDateINSS;
    }

    public Date getPayDateINSS() {
        return payDateINSS;
    }

    public String getStatusCC() {
        return statusCC;
    }

    public String getStatusCP() {
        return statusCP;
    }

    public String getStatusINSS() {
        return statusINSS;
    }

    public void setAccNumber(Long accNumber) {
        this.accNumber = accNumber;
    }

    public void setAutomaticPay(Boolean automaticPay) {
        this.automaticPay = automaticPay;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setNextPaymentDateINSS(Date nextPaymentDateINSS) {
        this.nextPaymentDateINSS = nextPaymentDateINSS;
    }

    public void setPayDateINSS(Date payDateINSS) {
        this.payDateINSS = payDateINSS;
    }

    public void setStatusCC(String statusCC) {
        this.statusCC = statusCC;
    }

    public void setStatusCP(String statusCP) {
        this.statusCP = statusCP;
    }

    public void setStatusINSS(String statusINSS) {
        this.statusINSS = statusINSS;
    }
}

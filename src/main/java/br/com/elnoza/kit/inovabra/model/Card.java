/*
 * Gson-mapped card summary with four independent fields and plain accessors; nothing here links
 * the card number to the flag or the due day.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

public class Card {

    @SerializedName("cartao")
    private String card;

    @SerializedName("bandeira")
    private String cardFlag;

    /**
     * Kept as a String, so leading zeros and any separators survive exactly as sent, which a
     * numeric type would lose.
     */
    @SerializedName("numeroCartao")
    private String cardNumber;

    /**
     * Boxed Integer: null when the key is absent, so unboxing it to int throws
     * NullPointerException.
     */
    @SerializedName("diaVencimento")
    private Integer maturityDay;

    public String getCard() {
        return card;
    }

    public String getCardFlag() {
        return cardFlag;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getMaturityDay() {
        return maturityDay;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setCardFlag(String cardFlag) {
        this.cardFlag = cardFlag;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setMaturityDay(Integer maturityDay) {
        this.maturityDay = maturityDay;
    }
}

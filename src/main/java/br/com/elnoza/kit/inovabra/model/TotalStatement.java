/*
 * Holds a statement total decoded by Gson: the account balance, the total credit, the total debit
 * and the date they refer to.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TotalStatement {

  @SerializedName("valorSaldoConta")
  private Double balanceAccountValue;

  /**
   * Unlike the string timestamps in Message, this field is a java.util.Date. The JSON data value
   * must match a date format the decoding Gson accepts, or parsing fails.
   */
  @SerializedName("data")
  private Date date;

  @SerializedName("valorTotalCredito")
  private Double totalCreditValue;

  @SerializedName("valorTotalDebito")
  private Double totalDebitValue;

  public Double getBalanceAccountValue() {
    return balanceAccountValue;
  }

  public Date getDate() {
    return date;
  }

  public Double getTotalCreditValue() {
    return totalCreditValue;
  }

  public Double getTotalDebitValue() {
    return totalDebitValue;
  }

  public void setBalanceAccountValue(Double balanceAccountValue) {
    this.balanceAccountValue = balanceAccountValue;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public void setTotalCreditValue(Double totalCreditValue) {
    this.totalCreditValue = totalCreditValue;
  }

  public void setTotalDebitValue(Double totalDebitValue) {
    this.totalDebitValue = totalDebitValue;
  }
}

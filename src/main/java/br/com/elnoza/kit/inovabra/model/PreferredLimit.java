/*
 * Describes one preferred limit entry of Summary, decoded by Gson from Portuguese keys into a
 * product code and name, a credit-card flag and six amounts. The amounts are independent fields:
 * nothing here works out the available value from the limit and the used values, so each one comes
 * straight from the JSON.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

public class PreferredLimit {

  @SerializedName("codigo")
  private Integer code;

  /**
   * Primitive boolean, unlike the boxed fields. Gson leaves it at false when possuiCartaoCredito
   * is missing, so callers cannot tell an absent key from an explicit false.
   */
  @SerializedName("possuiCartaoCredito")
  private boolean haveCreditCard;

  @SerializedName("nomeProduto")
  private String productName;

  /**
   * The amount fields are boxed Double and stay null when their key is absent or null in the JSON.
   * Unboxing one into a double without a check throws NullPointerException.
   */
  @SerializedName("valorCartaoCreditoUtilizado")
  private Double valorCartaoCreditoUtilizado;

  @SerializedName("valorChequeEspecialUtilizado")
  private Double valorChequeEspecialUtilizado;

  @SerializedName("valorLimiteCreditoUtilizado")
  private Double valorLimiteCreditoUtilizado;

  @SerializedName("valorLimitePreferencial")
  private Double valorLimitePreferencial;

  @SerializedName("valorLimitePreferencialDisponivel")
  private Double valorLimitePreferencialDisponivel;

  public Integer getCode() {
    return code;
  }

  public String getProductName() {
    return productName;
  }

  public Double getValorCartaoCreditoUtilizado() {
    return valorCartaoCreditoUtilizado;
  }

  public Double getValorChequeEspecialUtilizado() {
    return valorChequeEspecialUtilizado;
  }

  public Double getValorLimiteCreditoUtilizado() {
    return valorLimiteCreditoUtilizado;
  }

  public Double getValorLimitePreferencial() {
    return valorLimitePreferencial;
  }

  public Double getValorLimitePreferencialDisponivel() {
    return valorLimitePreferencialDisponivel;
  }

  /**
   * Named isHaveCreditCard, following the is-prefix convention for a boolean property called
   * haveCreditCard.
   */
  public boolean isHaveCreditCard() {
    return haveCreditCard;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public void setHaveCreditCard(boolean haveCreditCard) {
    this.haveCreditCard = haveCreditCard;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setValorCartaoCreditoUtilizado(Double valorCartaoCreditoUtilizado) {
    this.valorCartaoCreditoUtilizado = valorCartaoCreditoUtilizado;
  }

  public void setValorChequeEspecialUtilizado(Double valorChequeEspecialUtilizado) {
    this.valorChequeEspecialUtilizado = valorChequeEspecialUtilizado;
  }

  public void setValorLimiteCreditoUtilizado(Double valorLimiteCreditoUtilizado) {
    this.valorLimiteCreditoUtilizado = valorLimiteCreditoUtilizado;
  }

  public void setValorLimitePreferencial(Double valorLimitePreferencial) {
    this.valorLimitePreferencial = valorLimitePreferencial;
  }

  public void setValorLimitePreferencialDisponivel(Double valorLimitePreferencialDisponivel) {
    this.valorLimitePreferencialDisponivel = valorLimitePreferencialDisponivel;
  }
}

/*
 * Gathers a customer summary decoded by Gson: bound values, investments, pre-approved limits,
 * three lists of Line, preferred limits and an investment total. The three Line lists hold the
 * available, blocked and total lines. The class only stores what the JSON holds and does no
 * arithmetic, so totalInvestments is never checked against the investments list.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Summary {

  /**
   * Each list field is null, not empty, when its key is missing from the JSON, so callers that
   * iterate these lists must guard against null.
   */
  @SerializedName("valoresVinculados")
  private List<BoundValue> boundValues;

  @SerializedName("investimentos")
  private List<Investments> investments;

  @SerializedName("limitePreAprovados")
  private List<LimitPreAvailable> limitsPreAvailable;

  /**
   * The three Line lists share one element type and differ only by their JSON key. Changing a
   * SerializedName here would silently move entries from one list to another.
   */
  @SerializedName("linhasDisponiveis")
  private List<Line> linesAvailable;

  @SerializedName("linhasBloqueadas")
  private List<Line> linesBlocked;

  @SerializedName("linhasTotais")
  private List<Line> linesTotal;

  @SerializedName("limitesPreferenciais")
  private List<PreferredLimit> preferredLimits;

  @SerializedName("totalInvestimentos")
  private Double totalInvestments;

  public List<BoundValue> getBoundValues() {
    return boundValues;
  }

  public List<Investments> getInvestments() {
    return investments;
  }

  public List<LimitPreAvailable> getLimitsPreAvailable() {
    return limitsPreAvailable;
  }

  public List<Line> getLinesAvailable() {
    return linesAvailable;
  }

  public List<Line> getLinesBlocked() {
    return linesBlocked;
  }

  public List<Line> getLinesTotal() {
    return linesTotal;
  }

  public List<PreferredLimit> getPreferredLimits() {
    return preferredLimits;
  }

  public Double getTotalInvestments() {
    return totalInvestments;
  }

  public void setBoundValues(List<BoundValue> boundValues) {
    this.boundValues = boundValues;
  }

  public void setInvestments(List<Investments> investments) {
    this.investments = investments;
  }

  public void setLimitsPreAvailable(List<LimitPreAvailable> limitsPreAvailable) {
    this.limitsPreAvailable = limitsPreAvailable;
  }

  public void setLinesAvailable(List<Line> linesAvailable) {
    this.linesAvailable = linesAvailable;
  }

  public void setLinesBlocked(List<Line> linesBlocked) {
    this.linesBlocked = linesBlocked;
  }

  public void setLinesTotal(List<Line> linesTotal) {
    this.linesTotal = linesTotal;
  }

  public void setPreferredLimits(List<PreferredLimit> preferredLimits) {
    this.preferredLimits = preferredLimits;
  }

  public void setTotalInvestments(Double totalInvestments) {
    this.totalInvestments = totalInvestments;
  }
}

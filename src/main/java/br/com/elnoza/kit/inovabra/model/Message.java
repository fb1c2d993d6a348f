/*
 * Holds the query timestamp as the raw JSON string, not parsed into a date, plus the text lines
 * read from mensagemOuvidoria; that list stays null when the key is absent.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Message {

  @SerializedName("dataHoraConsulta")
  private String dateConsult;

  @SerializedName("mensagemOuvidoria")
  private List<String> messageOuvidoria;

  public String getDateConsult() {
    return dateConsult;
  }

  public List<String> getMessageOuvidoria() {
    return messageOuvidoria;
  }

  public void setDateConsult(String dateConsult) {
    this.dateConsult = dateConsult;
  }

  public void setMessageOuvidoria(List<String> messageOuvidoria) {
    this.messageOuvidoria = messageOuvidoria;
  }
}

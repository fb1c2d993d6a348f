/*
 * Holds a reply decoded by Gson with a numeric return code, a nested Limite and a message text,
 * read and written through plain getters and setters.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LimiteSemCadastro {

  @Expose
  @SerializedName("codigoRetorno")
  private Long codigoRetorno;

  @Expose
  @SerializedName("limite")
  private Limite limite;

  @Expose
  @SerializedName("mensagem")
  private String mensagem;

  public Long getCodigoRetorno() {
    return codigoRetorno;
  }

  public Limite getLimite() {
    return limite;
  }

  public String getMensagem() {
    return mensagem;
  }

  public void setCodigoRetorno(Long codigoRetorno) {
    this.codigoRetorno = codigoRetorno;
  }

  public void setLimite(Limite limite) {
    this.limite = limite;
  }

  public void setMensagem(String mensagem) {
    this.mensagem = mensagem;
  }
}

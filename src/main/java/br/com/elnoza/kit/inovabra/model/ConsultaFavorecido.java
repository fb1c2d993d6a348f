/*
 * Gson-mapped reply of a payee lookup: a numeric and an alphanumeric return code, a message, and
 * the Favorecido list. Every field carries @Expose, which matters only when the Gson instance is
 * built to exclude unexposed fields; then any field added without it is skipped in both reading
 * and writing.
 */
package br.com.elnoza.kit.inovabra.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConsultaFavorecido {

    @Expose
    @SerializedName("codigoRetorno")
    private Long codigoRetorno;
    @Expose
    @SerializedName("codigoRetornoAlpha")
    private String codigoRetornoAlpha;
    @Expose
    @SerializedName("mensagem")
    private String mensagem;
    /**
     * Starts empty because Gson uses the no-arg constructor, so a missing key gives an empty list;
     * setFavorecidos or an explicit JSON null can still store null.
     */
    @Expose
    @SerializedName("favorecidos")
    private List<Favorecido> favorecidos = new ArrayList<Favorecido>();

    public Long getCodigoRetorno() { return codigoRetorno; }

    public String getCodigoRetornoAlpha() {
        return codigoRetornoAlpha;
    }

    public List<Favorecido> getFavorecidos() {
        return favorecidos;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setCodigoRetorno(Long codigoRetorno) {
        this.codigoRetorno = codigoRetorno;
    }

    public void setCodigoRetornoAlpha(String codigoRetornoAlpha) {
        this.codigoRetornoAlpha = codigoRetornoAlpha;
    }

    public void setFavorecidos(List<Favorecido> favorecidos) {
        this.favorecidos = favorecidos;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }
}

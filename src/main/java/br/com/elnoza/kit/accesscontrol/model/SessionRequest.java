package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

/**
 * Pedido de sessão: agência, conta com dígito, nome e titularidade do cliente, e a senha (que o
 * AuthenticationTask envia cifrada com a chave AES da sessão).
 */
public class SessionRequest {
    @SerializedName("agencia")
    private String agency = null;
    @SerializedName("conta")
    private String account = null;
    @SerializedName("nome")
    private String name = null;
    @SerializedName("titularidade")
    private Integer owner = null;
    @SerializedName("senha")
    private String password = null;

    public void setAgency(String value) {
        this.agency = value;
    }

    public void setAccount(String value) {
        this.account = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setOwner(Integer value) {
        this.owner = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }
}

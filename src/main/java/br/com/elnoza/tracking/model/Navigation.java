package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Navegação registrada no relatório: a conta em uso e o endereço da página aberta.
 */
public class Navigation implements Serializable {

    @SerializedName("AccountInfo")
    private AccountInfo accountInfo;
    @SerializedName("Url")
    private String url;

    public void setAccountInfo(AccountInfo accountInfo) {
        this.accountInfo = accountInfo;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

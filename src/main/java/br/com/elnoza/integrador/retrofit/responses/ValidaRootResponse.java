package br.com.elnoza.integrador.retrofit.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * root is a boxed Boolean, so it is null when the JSON omits it; check before unboxing.
 */
public class ValidaRootResponse {

    @Expose
    @SerializedName("root")
    private Boolean root;

    /**
     * Retorna o valor do campo root.
     *
     * @return true/false
     */
    public Boolean getRoot() {
        return this.root;
    }

    /**
     * Define o valor do campo root.
     *
     * @param root true/false
     */
    public void setRoot(Boolean root) {
        this.root = root;
    }

}

/*
 * Holds the boolean read from JSON key "cinnecta"; the getter boxes it and the setter unboxes its
 * argument.
 */
package br.com.elnoza.integrador.cinnecta;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatusCinnecta implements Serializable {

    @SerializedName("cinnecta")
    private boolean status;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }
}

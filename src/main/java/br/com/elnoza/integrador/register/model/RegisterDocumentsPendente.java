/*
 * Holds a pending item's two integers, read from "cod" and "GCC". As primitives, both are 0 when
 * their key is absent.
 */
package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegisterDocumentsPendente implements Serializable {
    @Expose
    @SerializedName("cod")
    public int code;

    @Expose
    @SerializedName("GCC")
    public int resultGCC;
}

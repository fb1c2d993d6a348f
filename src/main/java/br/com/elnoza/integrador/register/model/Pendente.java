/*
 * Holds one pending entry of the pending-documents response: a "cpf" string and its "pendencias"
 * list. The list starts empty, so a missing key leaves an empty list rather than null.
 */
package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Pendente implements Serializable {
    @Expose
    @SerializedName("cpf")
    public String cpf;

    @Expose
    @SerializedName("pendencias")
    public List<RegisterDocumentsPendente> pendent = new ArrayList<>();
}

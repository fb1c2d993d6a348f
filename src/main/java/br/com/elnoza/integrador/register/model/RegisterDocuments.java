/*
 * Holds one document entry of the response. Only account, listPendent and agency are renamed, to
 * "conta", "pendentes" and "agencia"; the other fields use their Java names. listPendent starts as
 * an empty list.
 */
package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegisterDocuments implements Serializable {
    public Integer type;
    public String name;
    public String password;
    public String image;
    public Boolean enable;
    public String digit;
    public Integer indexDoc;
    @Expose
    @SerializedName("conta")
    public Integer account;

    @Expose
    @SerializedName("pendentes")
    public List<Pendente> listPendent = new ArrayList<>();

    @Expose
    @SerializedName("agencia")
    public Integer agency;
}

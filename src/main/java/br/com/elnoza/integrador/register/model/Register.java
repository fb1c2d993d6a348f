/*
 * Root of the pending-documents response: Gson reads the "banner" object into RegisterBanners and
 * the "documentos" array into RegisterDocuments.
 */
package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Register implements Serializable{

    @Expose
    @SerializedName("banner")
    public RegisterBanners banners;

    @Expose
    @SerializedName("documentos")
    public ArrayList<RegisterDocuments> documents;

}

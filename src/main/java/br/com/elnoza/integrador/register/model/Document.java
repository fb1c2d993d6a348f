/*
 * Holds the body of the image-upload request: agency, account, the pending CPF/CNPJ, a list of
 * pending codes, a list of image strings and an acceptance flag. Gson maps each field to the
 * capitalized JSON key in its annotation. The class is Serializable, so a Document can be passed
 * between Android components. cloneDocument builds a copy marked as accepted.
 */
package br.com.elnoza.integrador.register.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Document implements Serializable{

    @SerializedName("Agencia")
    private String Agencia;

    @SerializedName("Conta")
    private String Conta;

    @SerializedName("PendenciaCPFCNPJ")
    private String PendenciaCPFCNPJ;

    @SerializedName("Pendencias")
    private List<Integer> Pendencias;

    @SerializedName("Imagens")
    private List<String> Imagens;

    @SerializedName("Aceita")
    private boolean Aceita;

    public String getAgencia() {
        return Agencia;
    }

    public void setAgencia(String agencia) {
        Agencia = agencia;
    }

    public String getConta() {
        return Conta;
    }

    public void setConta(String conta) {
        Conta = conta;
    }

    public String getPendenciaCPFCNPJ() {
        return PendenciaCPFCNPJ;
    }

    public void setPendenciaCPFCNPJ(String pendenciaCPFCNPJ) {
        PendenciaCPFCNPJ = pendenciaCPFCNPJ;
    }

    public List<Integer> getPendencias() {
        return Pendencias;
    }

    public void setPendencias(List<Integer> pendencias) {
        Pendencias = pendencias;
    }

    public List<String> getImagens() {
        return Imagens;
    }

    public void setImagens(List<String> imagens) {
        Imagens = imagens;
    }

    public boolean isAceita() {
        return Aceita;
    }

    public void setAceita(boolean aceita) {
        Aceita = aceita;
    }

    /**
     * The copy shares the same Pendencias and Imagens list instances, so adding to one document's
     * list changes the other. Aceita is always true in the copy, whatever this object holds.
     */
    public Document cloneDocument() {
        Document doc = new Document();
        doc.setPendencias(this.getPendencias());
        doc.setImagens(this.getImagens());
        doc.setAgencia(this.getAgencia());
        doc.setConta(this.getConta());
        doc.setPendenciaCPFCNPJ(this.getPendenciaCPFCNPJ());
        doc.setAceita(true);
        return doc;
    }
}

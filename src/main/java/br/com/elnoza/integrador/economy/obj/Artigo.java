/*
 * Data holder for one article: its name, detail, text, publication date, checked flag and the list
 * of Associado entries linked to it. Only getDetalhe transforms its value; every other accessor
 * reads or writes its field unchanged.
 */
package br.com.elnoza.integrador.economy.obj;

import java.util.ArrayList;
import java.util.List;

public class Artigo {
    private String Nome;
    private String Detalhe;
    private String Texto;
    private String DataPublicacao;
    /**
     * Starts as an empty list; Favoritos(Artigo) reads its first entry, so that list must not be
     * empty there.
     */
    private List<Associado> Associados = new ArrayList<>();
    private boolean isChecked;

    public Artigo() {

    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    /**
     * Removes every CDATA start and end marker wherever it occurs, so "<![CDATA[Hi]]>" returns
     * "Hi". A detail that was never set is null, and then this call throws NullPointerException.
     */
    public String getDetalhe() {
        return Detalhe.replace("<![CDATA[", "").replace("]]>", "");
    }

    public void setDetalhe(String detalhe) {
        Detalhe = detalhe;
    }

    public String getTexto() {
        return Texto;
    }

    public void setTexto(String texto) {
        Texto = texto;
    }

    public String getDataPublicacao() {
        return DataPublicacao;
    }

    public void setDataPublicacao(String dataPublicacao) {
        DataPublicacao = dataPublicacao;
    }

    public List<Associado> getAssociados() {
        return Associados;
    }

    public void setAssociados(List<Associado> associados) {
        Associados = associados;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}

/*
 * Plain holder for the list of Artigo objects that make up one file's contents.
 */
package br.com.elnoza.integrador.economy.obj;

import java.util.ArrayList;
import java.util.List;

public class Arquivo {
    /**
     * Starts as an empty list, so getArtigos returns a list, not null, until setArtigos replaces
     * it.
     */
    private List<Artigo> Artigos = new ArrayList<>();

    public List<Artigo> getArtigos() {
        return Artigos;
    }

    public void setArtigos(List<Artigo> artigos) {
        Artigos = artigos;
    }
}

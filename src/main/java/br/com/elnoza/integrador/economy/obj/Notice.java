package br.com.elnoza.integrador.economy.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta de uma publicação do Economia em Dia: a lista de arquivos, cada um com seus artigos.
 */
public class Notice {

    private List<Arquivo> Arquivos = new ArrayList<>();

    public List<Arquivo> getArquivos() {
        return Arquivos;
    }
}

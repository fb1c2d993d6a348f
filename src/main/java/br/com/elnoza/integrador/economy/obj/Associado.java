/*
 * Data holder for one entry linked to an Artigo: a name, a file reference, a publication date and
 * an order value. The accessors read and write the fields unchanged.
 */
package br.com.elnoza.integrador.economy.obj;

public class Associado {
    private String Nome;
    private String Arquivo;
    private String DataPublicacao;
    /**
     * Held as text, so any comparison of order values is a string comparison and not a numeric
     * one.
     */
    private String Ordem;

    public Associado() {

    }

    public String getNome() {
        return Nome;
    }

    public void setNome(String nome) {
        Nome = nome;
    }

    public String getArquivo() {
        return Arquivo;
    }

    public void setArquivo(String arquivo) {
        Arquivo = arquivo;
    }

    public String getDataPublicacao() {
        return DataPublicacao;
    }

    public void setDataPublicacao(String dataPublicacao) {
        DataPublicacao = dataPublicacao;
    }

    public String getOrdem() {
        return Ordem;
    }

    public void setOrdem(String ordem) {
        Ordem = ordem;
    }
}

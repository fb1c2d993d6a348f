package br.com.elnoza.integrador.service.obj;

/**
 * Uma unidade da federação: sigla (UF), nome e id (a posição na lista de EstadoDAO).
 */
public class Estado {

    private final String uf;
    private final String nome;
    private final int id;

    public Estado(String uf, String nome, int id) {
        this.uf = uf;
        this.nome = nome;
        this.id = id;
    }

    public String getUF() {
        return uf;
    }

    public String getNome() {
        return nome;
    }

    public int getId() {
        return id;
    }

    /** O spinner de estados mostra o nome. */
    @Override
    public String toString() {
        return nome;
    }
}

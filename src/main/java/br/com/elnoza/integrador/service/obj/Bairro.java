package br.com.elnoza.integrador.service.obj;

/**
 * Um bairro da rede de atendimento (tabela bairro do banco local): id, nome e id da cidade.
 * Ordena pelo nome.
 */
public class Bairro implements Comparable<Bairro> {

    private final long id;
    private final String name;
    private final int cidade_id;

    public Bairro(long id, String name, int cidade_id) {
        this.id = id;
        this.name = name;
        this.cidade_id = cidade_id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCidade_id() {
        return cidade_id;
    }

    @Override
    public int compareTo(Bairro outro) {
        return name.compareToIgnoreCase(outro.name);
    }

    /** O spinner de bairros mostra o nome. */
    @Override
    public String toString() {
        return name;
    }
}

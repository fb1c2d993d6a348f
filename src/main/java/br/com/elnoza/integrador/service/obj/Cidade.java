package br.com.elnoza.integrador.service.obj;

/**
 * Uma cidade da rede de atendimento (tabela cidade do banco local): id, nome e id do estado.
 * Ordena pelo nome.
 */
public class Cidade implements Comparable<Cidade> {

    private final long id;
    private final String name;
    private final String estado_id;

    public Cidade(long id, String name, String estado_id) {
        this.id = id;
        this.name = name;
        this.estado_id = estado_id;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEstado_id() {
        return estado_id;
    }

    @Override
    public int compareTo(Cidade outra) {
        return name.compareToIgnoreCase(outra.name);
    }

    /** O spinner de cidades mostra o nome. */
    @Override
    public String toString() {
        return name;
    }
}

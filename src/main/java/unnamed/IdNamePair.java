package unnamed;

/**
 * Par ID / nome para organizar perfis e exibição.
 */
public final class IdNamePair {

    /** ID identificando perfil por número */
    public long id;

    /** Nome do perfil */
    public String name;

    /**
     * Cria o par com a informação do ID e o nome correspondente.
     */
    public IdNamePair(final long id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Retorna o ID.
     * @return ID como long.
     */
    private long getId() {
        return id;
    }

    /**
     * Retorna o nome do par.
     * @return nome atual do par.
     */
    private String getName() {
        return name;
    }

    /**
     * Retorna o par no formato "id - nome".
     * @return representação textual do par
     */
    @Override
    public final String toString() {
        final StringBuffer buffer = new StringBuffer(String.valueOf(this.id));
        buffer.append(" - ");
        buffer.append(this.name);
        return buffer.toString();
    }
}

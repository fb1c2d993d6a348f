/*
 * Value object for a favorite item, with an id, file reference, type, date, title, description and
 * checked flag. Its constructors fill different subsets of these fields, and the fields they skip
 * keep their defaults (0, null or false). One constructor copies values out of an Artigo. equals
 * and hashCode both use all seven fields, so two favorites differing only in checked or type are
 * different keys in hash-based collections.
 */
package br.com.elnoza.integrador.economy.obj;

public class Favoritos {
    private int id;
    private String arquivo;
    private int type;
    private String data;
    private String titulo;
    private String descricao;
    private boolean checked;

    public Favoritos() {

    }
    /**
     * Takes the description from getDetalhe, so CDATA markers are already removed. The file
     * reference comes from the first Associado, so the article needs at least one; get(0) on an
     * empty list throws IndexOutOfBoundsException. id, type and checked keep their defaults.
     */
    public Favoritos(Artigo artigo) {
        this.descricao = artigo.getDetalhe();
        this.data = artigo.getDataPublicacao();
        this.arquivo = artigo.getAssociados().get(0).getArquivo();
        this.titulo = artigo.getNome();
    }

    /**
     * titulo stays null and type stays 0 with this constructor.
     */
    public Favoritos(int id, String descricao, String data, String arquivo, boolean checked) {
        this.id = id;
        this.descricao = descricao;
        this.data = data;
        this.arquivo = arquivo;
        this.checked = checked;
    }

    /**
     * Only id and arquivo are set; the other text fields stay null, so equals matches another
     * instance only if that instance also leaves them unset.
     */
    public Favoritos(int id, String arquivo) {
        this.id = id;
        this.arquivo = arquivo;
    }

    public Favoritos(int id, String arquivo, int type) {
        this.id = id;
        this.arquivo = arquivo;
        this.type = type;
    }
    public Favoritos(int id, String data,String titulo, String descricao, String arquivo, int type) {
        this.id = id;
        this.data = data;
        this.titulo = titulo;
        this.descricao = descricao;
        this.type = type;
        this.arquivo = arquivo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Compares the primitive fields first, then each String field, treating two nulls as equal and
     * null against non-null as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Favoritos favoritos = (Favoritos) o;

        if (checked != favoritos.checked) return false;
        if (id != favoritos.id) return false;
        if (type != favoritos.type) return false;
        if (arquivo != null ? !arquivo.equals(favoritos.arquivo) : favoritos.arquivo != null)
            return false;
        if (data != null ? !data.equals(favoritos.data) : favoritos.data != null) return false;
        if (descricao != null ? !descricao.equals(favoritos.descricao) : favoritos.descricao != null)
            return false;
        if (titulo != null ? !titulo.equals(favoritos.titulo) : favoritos.titulo != null)
            return false;

        return true;
    }

    /**
     * Folds the fields in a fixed order with multiplier 31, and each null counts as 0. Example: id
     * 1 with every other field null, false or 0 gives 31 multiplied in six times, that is
     * 887503681.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (descricao != null ? descricao.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (arquivo != null ? arquivo.hashCode() : 0);
        result = 31 * result + (titulo != null ? titulo.hashCode() : 0);
        result = 31 * result + (checked ? 1 : 0);
        result = 31 * result + type;
        return result;
    }
}

/*
 * Plain holder of a service point's columns, filled through setters, with a few values derived for
 * display: the phone with its area code, the formatted CEP and the map marker. compareTo looks
 * only at distancia, so sorting puts the nearest first. Points with equal distances compare as
 * equal.
 */
package br.com.elnoza.integrador.service.obj;

import br.com.elnoza.integrador.R;

import java.io.Serializable;

/**
 * Um ponto da rede de atendimento (tabela agencia do banco local): agência, Prime, auto-atendimento,
 * Expresso ou Banco 24h. tipoAgencia: 1 agência, 2 auto-atendimento, 3 Expresso, 6 Banco 24h;
 * tipoSegmento 1 = Prime. distancia em km, quando calculada. Ordena pela distância.
 */
public class Agencia implements Serializable, Comparable<Agencia> {

    /**
     * ServiceNetworkListAdapter also uses this as the row id.
     */
    private long id;
    private String telefone;
    private int ddd;
    private String horario;
    private String agenciaNumero;
    private String nome;
    /**
     * Type codes are strings compared with equals, so only the exact texts "2", "3" and "6" pick
     * their own markers.
     */
    private String tipoAgencia;
    private String tipoSegmento;
    private String endereco;
    private double latitude;
    private double longitude;
    private int bairro;
    private String estado;
    private int cidade;
    private String cep;
    private String email;
    /**
     * Stays 0 until setDistancia is called, so a point with no calculated distance sorts ahead of
     * every positive one.
     */
    private double distancia;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public void setDdd(int ddd) {
        this.ddd = ddd;
    }

    /** Telefone para exibição, com o DDD: "(11) 3333-4444". */
    public String getContactPhone() {
        return "(" + ddd + ") " + telefone;
    }

    public String getHorario() {
        return horario;
    }

    public void setHorario(String horario) {
        this.horario = horario;
    }

    public String getAgenciaNumero() {
        return agenciaNumero;
    }

    public void setAgenciaNumero(String agenciaNumero) {
        this.agenciaNumero = agenciaNumero;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getTipoAgencia() {
        return tipoAgencia;
    }

    public void setTipoAgencia(String tipoAgencia) {
        this.tipoAgencia = tipoAgencia;
    }

    public void setTipoSegmento(String tipoSegmento) {
        this.tipoSegmento = tipoSegmento;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getBairro() {
        return bairro;
    }

    public void setBairro(int bairro) {
        this.bairro = bairro;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public int getCidade() {
        return cidade;
    }

    public void setCidade(int cidade) {
        this.cidade = cidade;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    /** CEP para exibição: "01310-100" quando tem 8 dígitos, senão como está. */
    public String getZipcode() {
        // Example: "01310100" has length 8, so it is split at index 5 into "01310" and "100" and
        // joined with a hyphen. A null value, a 7-digit value or an already formatted "01310-100"
        // (length 9) is returned unchanged.
        return cep != null && cep.length() == 8 ? cep.substring(0, 5) + "-" + cep.substring(5) : cep;
    }

    /** O banco local não traz e-mail; sem ele a tela esconde a opção de e-mail. */
    public String getEmail() {
        return email;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    /** Marcador do mapa conforme o tipo do ponto. */
    public int getPinResource() {
        // tipoAgencia is checked first, so a Prime point of type 2, 3 or 6 still gets that type's
        // marker; only the remaining points look at tipoSegmento.
        if ("2".equals(tipoAgencia)) {
            return R.mipmap.pin_autoatendimento;
        } else if ("3".equals(tipoAgencia)) {
            return R.mipmap.pin_expresso;
        } else if ("6".equals(tipoAgencia)) {
            return R.mipmap.pin_24horas;
        } else if ("1".equals(tipoSegmento)) {
            return R.mipmap.pin_prime;
        }
        // Used for a non-Prime point of type 1 and for any null or unknown tipoAgencia.
        return R.mipmap.pin_agencia;
    }

    @Override
    public int compareTo(Agencia outra) {
        // Double.compare gives a total order with NaN after every number, so a NaN distance sorts
        // last.
        return Double.compare(distancia, outra.distancia);
    }
}

/*
 * Plain holder for one partner's settings: a name, a base URL for boleto queries, a campaign id
 * and a URL scheme. PaymentValidator gets it parsed from the partner JSON and reads urlParceiro
 * from it to build the boleto query.
 */
package br.com.elnoza.integrador.partners;

public class InfosPartner {

    private String parceiro;
    private String urlParceiro;
    private int idCampanha;
    private String urlSchemeParceiro;

    /**
     * Starts every string empty and the id at zero, so a new instance returns no null from its
     * getters.
     */
    public InfosPartner() {
        parceiro = "";
        urlParceiro = "";
        idCampanha = 0;
        urlSchemeParceiro = "";
    }

    public String getParceiro () {
        return parceiro;
    }

    public void setParceiro (String parceiro) {
        this.parceiro = parceiro;
    }

    public String getUrlParceiro () {
        return urlParceiro;
    }

    public void setUrlParceiro (String urlParceiro) {
        this.urlParceiro = urlParceiro;
    }

    public int getIdCampanha () {
        return idCampanha;
    }

    public void setIdCampanha (int idCampanha) {
        this.idCampanha = idCampanha;
    }

    public String getUrlSchemeParceiro () {
        return urlSchemeParceiro;
    }

    public void setUrlSchemeParceiro (String urlSchemeParceiro) {
        this.urlSchemeParceiro = urlSchemeParceiro;
    }

}

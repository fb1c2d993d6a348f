/*
 * Serializable holder that bundles an agency kind, a search kind and a free-text extra value, so
 * the parameters of one agency search can be passed around as a single object. Each field is read
 * and replaced through its own getter and setter.
 */
package br.com.elnoza.integrador.service.obj;

import br.com.elnoza.integrador.service.database.AgenciasDAO;

import java.io.Serializable;

public class AgencySearchHelper implements Serializable {
    private AgenciasDAO.AgencyType agencyType;
    private AgenciasDAO.SearchType searchType;
    /**
     * Free-form extra parameter, stored exactly as given, including null.
     */
    private String extra;

    public AgencySearchHelper(AgenciasDAO.AgencyType agencyType, AgenciasDAO.SearchType searchType, String extra) {
        this.agencyType = agencyType;
        this.searchType = searchType;
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public AgenciasDAO.SearchType getSearchType() {
        return searchType;
    }

    public void setSearchType(AgenciasDAO.SearchType searchType) {
        this.searchType = searchType;
    }

    public AgenciasDAO.AgencyType getAgencyType() {
        return agencyType;
    }

    public void setAgencyType(AgenciasDAO.AgencyType agencyType) {
        this.agencyType = agencyType;
    }
}

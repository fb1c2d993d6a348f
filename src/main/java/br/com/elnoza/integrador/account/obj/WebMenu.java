/*
 * Holds three strings, action, urlIconServico and nomeServico, set through the constructor or the
 * setters, with no checks on any of them.
 */
package br.com.elnoza.integrador.account.obj;

public class WebMenu {
    private String action;
    private String urlIconServico;
    private String nomeServico;

    public WebMenu(String action, String urlIconServico, String nomeServico) {
        this.action = action;
        this.urlIconServico = urlIconServico;
        this.nomeServico = nomeServico;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUrlIconServico() {
        return urlIconServico;
    }

    public void setUrlIconServico(String urlIconServico) {
        this.urlIconServico = urlIconServico;
    }

    public String getNomeServico() {
        return nomeServico;
    }

    public void setNomeServico(String nomeServico) {
        this.nomeServico = nomeServico;
    }

    @Override
    public String toString() {
        // The text starts with "WebMenuVO" rather than the class name, so a log search for
        // "WebMenu{" will not find these entries.
        return "WebMenuVO{" +
                "action='" + action + '\'' +
                ", urlIconServico='" + urlIconServico + '\'' +
                ", nomeServico='" + nomeServico + '\'' +
                '}';
    }
}

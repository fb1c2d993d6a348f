/*
 * Names a screen to open; each constant carries a string parameter equal to its own name.
 */
package br.com.elnoza.integrador;

public enum OpenScreenParam {
    ACCOUNT_SCREEN("ACCOUNT_SCREEN");

    private String param;

    OpenScreenParam(String par) {
        param = par;
    }

    public String getParam() {
        return param;
    }

}

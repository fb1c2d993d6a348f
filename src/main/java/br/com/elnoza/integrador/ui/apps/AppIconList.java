package br.com.elnoza.integrador.ui.apps;

/**
 * Lista de aplicativos do carrossel; offline marca a lista embutida no aplicativo (res/raw/apps).
 */
public class AppIconList {

    private AppIcon[] apps;
    private boolean offline;

    public AppIcon[] getApps() {
        return apps;
    }

    public boolean isOffline() {
        return offline;
    }
}

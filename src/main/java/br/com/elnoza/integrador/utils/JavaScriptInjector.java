package br.com.elnoza.integrador.utils;

import android.os.Build;
import android.webkit.WebView;

/**
 * Executa um trecho de JavaScript na página aberta no WebView, na thread do WebView. O trecho
 * pode vir com ou sem o prefixo "javascript:".
 */
public class JavaScriptInjector {

    private static final String PREFIXO = "javascript:";

    public static void injectJavascript(String script, final WebView webView) {
        final String codigo = script.startsWith(PREFIXO) ? script.substring(PREFIXO.length()) : script;
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(codigo, null);
                } else {
                    webView.loadUrl(PREFIXO + codigo);
                }
            }
        });
    }
}

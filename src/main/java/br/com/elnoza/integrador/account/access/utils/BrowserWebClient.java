package br.com.elnoza.integrador.account.access.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Mantém a navegação dentro do próprio WebView (links abertos na mesma tela).
 */
public class BrowserWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}

/*
 * Keeps link navigation inside the WebView and, once a page finishes loading, pushes the stored
 * chart data into it by calling the page's setData and renderChart functions. It then notifies the
 * optional WebLoad listener and hides the progress bar.
 */
package br.com.elnoza.integrador.indexes.graphics;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import br.com.elnoza.integrador.utils.JavaScriptInjector;

public class GraficoWebClient extends WebViewClient {

    private Activity activity;

    private String content;

    private ProgressBar pbGraphics;

    private WebLoad webLoad;

    public GraficoWebClient(String content, Activity activity, ProgressBar pb, WebLoad webLoad) {
        this.activity = activity;
        this.content = content;
        this.pbGraphics = pb;
        this.webLoad = webLoad;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL in the same view and returning true marks the request as handled, so
        // navigation stays in this WebView.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The content is concatenated as raw script text, so it must already be a valid JavaScript
        // expression, such as an array literal.
        JavaScriptInjector.injectJavascript("javascript:setData(" + content + ");renderChart();", view);
        if (webLoad != null) {
            webLoad.onPageFinish();
        }
        // Unlike webLoad, the progress bar has no null check, so a ProgressBar must be passed to
        // the constructor.
        pbGraphics.setVisibility(View.GONE);
    }

    public interface WebLoad {
        void onPageFinish();
    }
}

/*
 * Shows the terms-of-use page. onCreate sets up the toolbar with an up arrow and a title, loads
 * the HTML text that Raw.read returns for a raw resource into a WebView, and applies
 * Util.zoomWebView to it. Back navigation comes from two places: a click anywhere on the toolbar
 * acts as the back key, and the home menu item steps back through WebView history before it closes
 * the screen.
 */
package br.com.elnoza.integrador.indexes.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Raw;
import br.com.elnoza.integrador.utils.Util;

public class TermsOfUseActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by onOptionsItemSelected, so it stays null until onCreate has run.
     */
    WebView wvWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_terms_of_use);
        }

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        wvWeb = (WebView) findViewById(R.id.wvWeb);
        // The page is passed in as a string, not fetched from a URL, and it has no base or history
        // URL.
        wvWeb.loadDataWithBaseURL(null, Raw.read(this, R.raw.termos), "text/html", "utf-8", null);
        Util.zoomWebView(wvWeb);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Each home press takes one step back in the WebView's history; the activity
                // closes only when there is no history left.
                if(wvWeb.canGoBack()){
                    wvWeb.goBack();
                    return false;
                } else {
                    this.finish();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }
}

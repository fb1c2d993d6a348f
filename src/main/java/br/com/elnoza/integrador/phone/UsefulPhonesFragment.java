/*
 * Shows a phone list kept as local HTML in a WebView. onCreate asks StorageManager to cache a ZIP
 * from the settings URL into the mobile folder. onCreateView loads the list file from that folder
 * and sets a UsefulPhonesWebClient to handle its links, and onBack walks back through pages opened
 * from the list.
 */
package br.com.elnoza.integrador.phone;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.StorageManager;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Util;

public class UsefulPhonesFragment extends FragmentBase<MainActivity> {

    WebView wvWeb;
    View view;

    @Override
    public Screen getCode() {
        return Screen.USEFUL_PHONES;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StorageManager.getInstance(activity).cacheZIP(IntegradorApplication.getSettings().getUrlTelefonesUteis(), "mobile");
        Analytics.trackScreen("Telefoneis_Uteis", "Home");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.fragment_web_default, null);

        wvWeb = (WebView)view.findViewById(R.id.wvWeb);
        // Resolves to the app files directory plus /mobile/ and the file_phones name, the same
        // folder that cacheZIP was given in onCreate.
        wvWeb.loadUrl("file://" + activity.getFilesDir() + "/mobile/" + getString(R.string.file_phones));
        wvWeb.getSettings().setJavaScriptEnabled(true);
        wvWeb.setWebViewClient(new UsefulPhonesWebClient(activity));
        Util.zoomWebView(wvWeb);

        return this.view;
    }

    @Override
    public boolean onBack() {
        // On a page reached from the list, back returns to the previous page and this returns
        // false; on the list page itself the base behaviour applies.
        if(!wvWeb.getUrl().endsWith(getString(R.string.file_phones)) && wvWeb.canGoBack()) {
            wvWeb.goBack();
            return false;
        }

        return super.onBack();
    }
}

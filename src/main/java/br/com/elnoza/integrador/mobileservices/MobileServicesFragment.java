/*
 * Shows the configured mobile-services page in a WebView and sends its link clicks through
 * MobileServicesWebClient. PDF downloads started by the page are stored under the app's "files"
 * directory by StorageManager and opened with PDFOpen once written. A back press first walks the
 * WebView's own history and only falls back to FragmentBase when there is no earlier page.
 */
package br.com.elnoza.integrador.mobileservices;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.network.StorageManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.PDFOpen;

import com.android.volley.VolleyError;

public class MobileServicesFragment extends FragmentBase<MainActivity> {

    private View view;
    private WebView wvWeb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_web_default, null);
        wvWeb = view.findViewById(R.id.wvWeb);
        wvWeb.loadUrl(IntegradorApplication.getSettings().getUrlServCelular());
        wvWeb.setWebViewClient(new MobileServicesWebClient(activity));
        wvWeb.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only downloads reported as "application/pdf" are handled, and any other type is
                // ignored.
                if (mimetype.equals("application/pdf"))
                    StorageManager.getInstance(activity).cacheFile(url, "files", new StorageManager.OnDownloadRequest() {
                        @Override
                        public void confirmDownload(StorageManager storageManager) {
                            // initDownload reuses the url and file that the HEAD response restored
                            // on the singleton just before calling confirmDownload.
                            storageManager.initDownload(new NetworkListener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The response is the local file path, or "" when
                                    // DownloadRequest could not write the file, so an empty value
                                    // skips opening.
                                    if (!"".equals(response))
                                        PDFOpen.getInstance(activity, response).open();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
            }
        });
        return view;
    }

    @Override
    public boolean onBack() {
        // With earlier pages it goes back one page and returns false. Otherwise the result comes
        // from FragmentBase.onBack.
        if (wvWeb.canGoBack()) {
            wvWeb.goBack();
        } else {
            return super.onBack();
        }
        return false;
    }

    @Override
    public FragmentBase.Screen getCode() {
        return FragmentBase.Screen.MOBILE_SERVICES;
    }



}

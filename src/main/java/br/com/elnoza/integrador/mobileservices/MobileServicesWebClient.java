/*
 * Decides where each link clicked in the services WebView goes. Links containing ".mp4" start
 * VideoActivity, and links with an "appgo=" value are mapped to a native fragment of MainActivity
 * or to an external viewer. Any other link is loaded again in the same WebView.
 */
package br.com.elnoza.integrador.mobileservices;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.VideoActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.phone.UsefulPhonesFragment;
import br.com.elnoza.integrador.service.fragment.ServiceNetworkFragment;
import br.com.elnoza.integrador.settings.fragment.SettingsFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileServicesWebClient extends WebViewClient {

    /**
     * The constructor casts its argument, so passing any Activity other than MainActivity throws
     * ClassCastException.
     */
    private MainActivity mainActivity;

    public MobileServicesWebClient(Activity activity) {
        mainActivity = (MainActivity) activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView the link was handled, and false lets it load the link
        // itself. The video and plain branches return true, while the appgo branch returns false.
        boolean shouldLoad = true;
        // The match is a plain substring test, so ".mp4" anywhere in the URL, including the query
        // string, counts.
        if (url.contains(".mp4")) {
            Intent intent = new Intent(mainActivity, VideoActivity.class);
            intent.putExtra("url", url);
            mainActivity.startActivity(intent);
        } else if (checkUrl(url)) {
            shouldLoad = false;
        } else {
            view.loadUrl(url);
        }
        return shouldLoad;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    private Boolean checkUrl(String url) {
        Pattern pattern = Pattern.compile("appgo=([\\w\\-\\?\\&\\d\\s\\:\\\\/\\.]*)");
        Matcher matcher = pattern.matcher(url);
        // Only the first match is used. An exception from processTag is printed, and the URL still
        // counts as handled.
        if (matcher.find()) {
            try {
                processTag(matcher.group(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private void processTag(String tag) {

        // Tags are compared exactly and case-sensitively, and each recognized name swaps in a new
        // fragment instance.
        if (tag.equals("suaconta")) {
            mainActivity.switchFragment(new AccountFragment());

        } else if (tag.equals("chave")) {

        } else if (tag.equals("agencias")) {
            mainActivity.switchFragment(new ServiceNetworkFragment());

        } else if (tag.equals("indices")) {
            mainActivity.switchFragment(new IndexFragment());

        } else if (tag.equals("telefones")) {
            mainActivity.switchFragment(new UsefulPhonesFragment());

        } else if (tag.equals("economia")) {
            mainActivity.switchFragment(new EconomyInDayFragment());

        } else if (tag.equals("qrcode")) {

        } else if (tag.equals("configuracoes")) {
            mainActivity.switchFragment(new SettingsFragment());

        } else if (tag.equals("lembretes")) {

        } else if (tag.indexOf("http") > -1) {
            // A tag that matched no earlier name but contains "http" anywhere is opened with an
            // ACTION_VIEW intent, which hands it to an outside app such as a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
            mainActivity.startActivity(browserIntent);

        }
    }
}

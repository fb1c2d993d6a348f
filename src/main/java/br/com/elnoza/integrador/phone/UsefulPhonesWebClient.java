/*
 * Turns tel: links in a web page into direct calls, optionally putting a code from AppSettings in
 * front of the number, while other links load as usual. The context must be a MainActivity, and
 * its permission check decides whether to place the call, ask for the runtime permission or show
 * an explanatory message.
 */
package br.com.elnoza.integrador.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.settings.AppSettings;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Strings;

public class UsefulPhonesWebClient extends WebViewClient {

    private Context context;

    public UsefulPhonesWebClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith ("tel:")) {
            // Strips the scheme and formats the rest; the length checks below measure this
            // formatted string, not the raw link.
            String numero = PhoneNumberUtils.formatNumber (url.replace ("tel:", ""));
            String codigoDaOperadora = AppSettings.getCode (context);
            String telUrl;
            boolean usarPrefixoOperadora = AppSettings.getNotification (context);

            // With the setting on and a non-blank number, lengths 8 and 10 get the code in front,
            // e.g. code 21 and 12345678 give tel:2112345678; other lengths go out unchanged.
            if (usarPrefixoOperadora && !Strings.isNullOrWhite (numero)) {
                if (numero.length () == 8) {
                    telUrl = "tel:" + codigoDaOperadora + numero;
                }
                else if (numero.length () == 10) {
                    telUrl = "tel:" + codigoDaOperadora + numero;
                }
                else {
                    telUrl = "tel:" + numero;
                }
            }
            else {
                // With the setting off, every length gives tel: plus the formatted number.
                if (numero.length () == 8) {
                    telUrl = "tel:" + numero;
                }
                else {
                    telUrl = "tel:" + numero;
                }
            }

            final Intent discagem = new Intent (Intent.ACTION_CALL, Uri.parse (telUrl));

            // The context must be a MainActivity. The app's own permission check comes first, then
            // the runtime check, then the request with code PERMISSIONS_REQUEST_RETURN.
            if (((MainActivity)context).hasPermission (Manifest.permission.CALL_PHONE)) {
                if (ActivityCompat.checkSelfPermission (context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    context.startActivity (discagem);
                }
                else {
                    ActivityCompat.requestPermissions (((MainActivity)context), new String[]{Manifest.permission.CALL_PHONE}, ActivityBase.PERMISSIONS_REQUEST_RETURN);
                }
            }
            else {
                ((MainActivity)context).messagePermission (((MainActivity)context), Manifest.permission.CALL_PHONE, context.getString (R.string.telefone_titulo), context.getString (R.string.telefone_mensagem));
            }

            // True in every permission outcome, so the WebView never tries to load the tel: link
            // itself.
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

}

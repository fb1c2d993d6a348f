/*
 * Registers the device's push token for marketing messages with the broker web service, then
 * chains the message fetch. doInBackground reads the token and sends it with the device id, a
 * fixed platform code and the application type under the register method. On an "ok" status,
 * compared ignoring case, onPostExecute saves the token in default shared preferences and calls
 * getMensagemService. That method chooses the service URL and starts an ObtemMensagemMarketingTask
 * when a message is pending and the connection allows it. The registration itself shows no dialog.
 */
package br.com.elnoza.integrador.utils.broker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.RegistrationIntentService;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.utils.broker.object.Broker;
import br.com.elnoza.integrador.utils.broker.object.BrokerRequest;
import br.com.elnoza.integrador.utils.broker.object.BrokerRequestParamsVO;
import br.com.elnoza.integrador.utils.broker.object.BrokerResponse;
import br.com.elnoza.integrador.utils.broker.object.BrokerSettingsVO;
import br.com.elnoza.integrador.utils.broker.util.BrokerBase;
import br.com.elnoza.integrador.utils.broker.util.WebserviceInfoCelular;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class RegistraMarketingTask extends BrokerBase<BrokerResponse> {

    private ProgressDialog progressDialog;
    /**
     * Set in doInBackground and read in onPostExecute, so the saved token is the very one that was
     * registered.
     */
    private String token;

    public RegistraMarketingTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected BrokerResponse doInBackground(String... param) {

        // The token is read when the request runs rather than in the constructor, so the value
        // current at that moment is registered.
        this.token = RegistrationIntentService.getToken();
        final String method = BrokerSettingsVO.METHOD_REGISTER_MARKETING;
        final String deviceId = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A fixed platform code, sent unchanged with every registration.
        final String plataforma = "G";

        BrokerRequestParamsVO paramsVO = new BrokerRequestParamsVO();
        paramsVO.deviceId = deviceId;
        paramsVO.token = token;
        paramsVO.plataforma = plataforma;
        paramsVO.tipoAplicativo = getContext().getString(R.string.application_type);


        BrokerRequest broker = new BrokerRequest();
        broker.method = method;
        broker.params = paramsVO;

        Broker brokerHolder = new Broker();
        brokerHolder.request = broker;

        WebserviceInfoCelular webserviceInfoCelular = new WebserviceInfoCelular();
        // Registration always uses the default URL; only the follow-up fetch can go to a custom
        // server.
        InputStream in = webserviceInfoCelular.retrieveStreamBroker(BrokerSettingsVO.URL_WEB_SERVICE, brokerHolder);

        if (in != null) {
            Gson gson = new Gson();
            Reader jsonReader = new InputStreamReader(in);
            try {
                // A reply with no response member returns null, and then onPostExecute saves
                // nothing and fetches nothing.
                brokerHolder = gson.fromJson(jsonReader, Broker.class);

                if (brokerHolder != null && brokerHolder.response != null) {
                    return brokerHolder.response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // This catches any exception, not only IOException, so a failed close never
                    // escapes the background call.
                    jsonReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(BrokerResponse resposta) {
        super.onPostExecute(resposta);

        if (resposta != null && resposta.status.equalsIgnoreCase(BrokerSettingsVO.STATUS_OK)) {

            // atualiza o token no shared preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = settings.edit();
            // The key is taken from a string resource. apply updates the preferences and writes
            // them to disk asynchronously.
            editor.putString(getContext().getString(R.string.google_token), token);
            editor.apply();

            getMensagemService();
        }

    }

    /**
     * Can also be called on its own; it uses the servidor, porta, chave and idMensagem read when
     * this task was constructed.
     */
    public void getMensagemService() {

        String urlWebService = BrokerSettingsVO.URL_WEB_SERVICE;
        // The custom URL is used only when both server and port are non-blank; the #SERVIDOR and
        // #PORTA tokens are then replaced by the stored values, so a stored port 8080 yields
        // ":8080" in the URL.
        if (!Strings.isNullOrWhite(getPorta()) && !Strings.isNullOrWhite(getServidor())) {
            urlWebService = BrokerSettingsVO.URL_CUSTOM.replace("#SERVIDOR", getServidor()).replace("#PORTA", getPorta());
        }

        // The fetch starts only when a key and a message id are stored and Util reports the device
        // online with acceptable connection quality; otherwise no message is retrieved.
        if (!Strings.isNullOrWhite(getChave()) && !Strings.isNullOrWhite(getIdMensagem()) && Util.isOnline(getContext()) && Util.checksConnectionQuality(getContext())) {
            new ObtemMensagemMarketingTask(getContext()).execute(urlWebService);
        }
    }
}

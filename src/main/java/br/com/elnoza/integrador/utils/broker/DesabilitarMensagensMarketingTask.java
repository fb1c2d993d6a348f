/*
 * Sends this device's marketing-message choice to the broker web service in the background while a
 * spinner dialog is shown. The constructor takes the choice and onPreExecute shows the dialog.
 * doInBackground wraps the disable method and its parameters in a Broker envelope, posts it
 * through WebserviceInfoCelular and parses the JSON reply. onPostExecute then dismisses the
 * dialog. The parsed BrokerResponse reaches onPostExecute, but nothing here acts on it.
 */
package br.com.elnoza.integrador.utils.broker;

import android.app.ProgressDialog;
import android.content.Context;
import android.provider.Settings;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.broker.object.Broker;
import br.com.elnoza.integrador.utils.broker.object.BrokerRequest;
import br.com.elnoza.integrador.utils.broker.object.BrokerRequestParamsVO;
import br.com.elnoza.integrador.utils.broker.object.BrokerResponse;
import br.com.elnoza.integrador.utils.broker.object.BrokerSettingsVO;
import br.com.elnoza.integrador.utils.broker.util.BrokerBase;
import br.com.elnoza.integrador.utils.broker.util.WebserviceInfoCelular;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class DesabilitarMensagensMarketingTask extends BrokerBase<BrokerResponse> {

    private ProgressDialog progressDialog;
    /**
     * Whether marketing messages should stay enabled; it is inverted into the desabilitar flag
     * sent to the server.
     */
    private boolean enable;

    public DesabilitarMensagensMarketingTask(Context context, boolean enable) {
        super(context);
        this.enable = enable;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created on the UI thread before doInBackground runs, and onPostExecute dismisses it, so
        // this field must be set here first.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Aguarde...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user can close the spinner with back, but no cancel listener is set, so the request
        // keeps running.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected BrokerResponse doInBackground(String... params) {

        final String method = BrokerSettingsVO.METHOD_DISABLE_MESSAGES_MARKETING;
        // ANDROID_ID identifies the device to the server; it is read through the application
        // context.
        final String deviceId = Settings.Secure.getString(getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Inverts the flag: enable true sends "N" and enable false sends "S".
        final String desabilitar = enable ? "N" : "S";

        BrokerRequestParamsVO paramsVO = new BrokerRequestParamsVO();
        paramsVO.deviceId = deviceId;
        paramsVO.desabilitar = desabilitar;
        paramsVO.tipoAplicativo = getContext().getString(R.string.application_type);

        BrokerRequest broker = new BrokerRequest();
        broker.method = method;
        broker.params = paramsVO;

        // Gson serializes this whole envelope as the JSON body, and the reply is parsed back into
        // the same type.
        Broker brokerHolder = new Broker();
        brokerHolder.request = broker;


        WebserviceInfoCelular webserviceInfoCelular = new WebserviceInfoCelular();
        // This task always posts to the default service URL, even when a custom server and port
        // are stored.
        InputStream in = webserviceInfoCelular.retrieveStreamBroker(BrokerSettingsVO.URL_WEB_SERVICE, brokerHolder);

        if (in != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            Reader jsonReader = new InputStreamReader(in);
            try {
                brokerHolder = new Broker();
                // The reply must be a Broker object whose response member holds the result; a
                // reply without it falls through to the null return.
                brokerHolder = gson.fromJson(jsonReader, Broker.class);

                if (brokerHolder != null && brokerHolder.response != null) {
                    return brokerHolder.response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the HTTP content stream, on success and on
                    // failure alike.
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null covers a failed request, a non-200 status, unparsable JSON and a missing response
        // member.
        return null;
    }

    @Override
    protected void onPostExecute(BrokerResponse resposta) {
        super.onPostExecute(resposta);
        // The dialog is dismissed whatever the result, including null.
        progressDialog.dismiss();
    }
}

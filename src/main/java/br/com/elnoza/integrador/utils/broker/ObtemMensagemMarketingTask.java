/*
 * Fetches the pending marketing message from the broker web service and broadcasts its text to the
 * app. The caller passes the service URL as the first execute argument. doInBackground sends the
 * chave and idMensagem that BrokerBase read from preferences when the task was built, under the
 * retrieve method, and parses the JSON reply. onPostExecute dismisses the spinner and, on an "ok"
 * status, picks the message text and sends it in a BROADCAST_BROKER intent. Showing the message is
 * left to whoever receives that broadcast.
 */
package br.com.elnoza.integrador.utils.broker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import br.com.elnoza.integrador.utils.NotificationSettings;
import br.com.elnoza.integrador.utils.Strings;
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

public class ObtemMensagemMarketingTask extends BrokerBase<BrokerResponse> {

    private ProgressDialog progressDialog;

    public ObtemMensagemMarketingTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Aguarde...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected BrokerResponse doInBackground(String... param) {

        final String method = BrokerSettingsVO.METHOD_RETRIEVE_MESSAGES_MARKETING;
        // The URL must be the first argument; RegistraMarketingTask passes either the default URL
        // or the custom server URL.
        String urlWebService = param[0];

        BrokerRequestParamsVO paramsVO = new BrokerRequestParamsVO();
        // Both values come from the preferences snapshot taken at construction;
        // RegistraMarketingTask starts this task only when both are non-blank.
        paramsVO.chave = getChave();
        paramsVO.idMensagem = getIdMensagem();

        BrokerRequest broker = new BrokerRequest();
        broker.method = method;
        broker.params = paramsVO;

        Broker brokerHolder = new Broker();
        brokerHolder.request = broker;


        WebserviceInfoCelular webserviceInfoCelular = new WebserviceInfoCelular();

        // The reply body comes back only on HTTP 200; any other outcome gives null.
        InputStream in = webserviceInfoCelular.retrieveStreamBroker(urlWebService, brokerHolder);

        if (in != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            Reader jsonReader = new InputStreamReader(in);
            try {
                brokerHolder = new Broker();
                brokerHolder = gson.fromJson(jsonReader, Broker.class);

                if (brokerHolder != null && brokerHolder.response != null) {
                    // A reply without a response member, or one Gson cannot parse, ends in the
                    // null return below.
                    return brokerHolder.response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return null;
    }

    @Override
    protected void onPostExecute(BrokerResponse resposta) {
        super.onPostExecute(resposta);

        // remove o progress dialog
        progressDialog.dismiss();

        // The comparison is case-sensitive, so only a lower-case "ok" counts; any other status, or
        // a null result, sends no broadcast.
        if (resposta != null && resposta.status.equals(BrokerSettingsVO.STATUS_OK)) {

            String mensagem = null;
            // A null data, a null messages array or an empty one makes the lookup below throw, and
            // the catch turns that into the stored message.
            try {

                // Only the first message is used; a blank server text falls back to the message
                // stored in preferences.
                if (Strings.isNullOrWhite(resposta.data.messages[0].content)) {
                    mensagem = getMensagem();
                } else {
                    mensagem = resposta.data.messages[0].content;
                }

            } catch (Exception e) {

                // o servidor nao retornou os campos esperados

                mensagem = getMensagem();

            } finally {
                // envia a mensagem por broadcast
                Intent intent = new Intent(BROADCAST_BROKER);
                // This runs in finally, so the fallback text is broadcast too; the extra is null
                // when no message was stored either.
                intent.putExtra(NotificationSettings.PARAM_MENSAGEM, mensagem);
                getContext().sendBroadcast(intent);
            }
        }

    }

}

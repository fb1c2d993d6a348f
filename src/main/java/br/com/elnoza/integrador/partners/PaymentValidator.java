/*
 * Checks a partner and then a boleto number in two chained network steps and reports the outcome
 * through OnValidator. validate clears both values held on the IntegradorApplication singleton,
 * then ValidarParceiro queues a GsonRequest for the partner JSON. That response is stored on the
 * singleton and handed to handler as a Bundle of two flags, and handler then starts ValidarBoleto.
 * ValidarBoleto queues the boleto query, and on its response handler calls success with the stored
 * InfosBoleto. A failed request calls errorPartner or errorBoleto instead. The singleton values,
 * message and numeroBoleto are shared by both steps, so a second validate call made while one is
 * in flight overwrites them.
 */
package br.com.elnoza.integrador.partners;

import br.com.elnoza.integrador.utils.Servidor;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;

import com.android.volley.VolleyError;

public class PaymentValidator {

    /**
     * Set by validate before any request is queued; the listeners and handler report through it.
     */
    private OnValidator onValidator;
    public Context context;
    /**
     * One Message reused for both responses; each response replaces its data before passing it to
     * handler.
     */
    public Message message;
    /**
     * Kept for the second step, which appends it to the partner URL once the partner is known.
     */
    public String numeroBoleto;

    public void validate(Context context, String parceiro, String numeroBoleto, OnValidator onValidator) {
        this.onValidator = onValidator;
        this.context = context;
        this.message = new Message();
        this.numeroBoleto = numeroBoleto;

        // Clearing both makes ValidarParceiro fetch the partner again and makes the partner
        // response carry boleto=false, which routes handler to the boleto query.
        IntegradorApplication.getInstance().setInfosPartner(null);
        IntegradorApplication.getInstance().setInfosBoleto(null);
        new ValidarParceiro(parceiro).execute();
    }

    /**
     * Listeners call handleMessage directly rather than posting the message, so it runs on the
     * listener's thread. Partner present without boleto starts the boleto query. Both present
     * report success. validate clears the stored partner and boleto first, so both come from
     * this validation's responses.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            Bundle b = msg.getData ();
            Boolean partner = b.getBoolean ("partner");
            Boolean boleto = b.getBoolean ("boleto");

            if (partner && !boleto) {
                new ValidarBoleto(IntegradorApplication.getInstance().getInfosPartner(), numeroBoleto).execute();
            }
            else if (partner && boleto) {
                onValidator.success (IntegradorApplication.getInstance().getInfosBoleto());
            }
        }
    };

    class ValidarParceiro extends AsyncTask<Void, Void, Boolean> {

        private String parceiro;
        private String error;

        public ValidarParceiro(String parceiro) {
            this.parceiro = parceiro;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean ok = false;
            try {
                // If a partner is already stored here, no request is queued and this task leads to
                // no callback.
                if(IntegradorApplication.getInstance().getInfosPartner() == null) {
                    // The partner name plus .json is appended to what Servidor.url returns, so
                    // partner abc ends in abc.json.
                    String url = Servidor.url("https://static.example/static_files/Newsletter/integrador/parceiros/") + parceiro + ".json";
                    getJsonPartner(url);
                }
                ok = true;
            }
            catch (Exception e) {
                error = e.getMessage ();
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Consulta o boleto na URL do parceiro
     * */
    class ValidarBoleto extends AsyncTask<Void, Void, Boolean> {

        private InfosPartner infosPartnerAsync;
        private String boleto;
        private String error;

        private InfosBoleto infosBoleto;

        public ValidarBoleto (InfosPartner infosPartner, String boleto) {
            this.boleto = boleto;
            this.infosPartnerAsync = infosPartner;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean ok = false;
            try {
                // Reads urlParceiro from the singleton and appends the boleto number, e.g.
                // urlParceiro base/ and number 123 give base/123.
                String urlBoleto = IntegradorApplication.getInstance().getInfosPartner().getUrlParceiro() + this.boleto;
                getJsonBoleto(urlBoleto);
                ok = true;
            }
            catch (Exception e) {
                error = e.getMessage ();
            }

            return ok;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    private void getJsonPartner(String url) {
        GsonRequest<InfosPartner> request = new GsonRequest<InfosPartner>(
                url,
                InfosPartner.class,
                new NetworkListener<InfosPartner>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed partner fetch ends the validation here; no boleto query is
                        // started.
                        onValidator.errorPartner ("Parceiro inexistente.");
                    }

                    @Override
                    public void onResponse(InfosPartner response) {
                        IntegradorApplication.getInstance().setInfosPartner (response);
                        Bundle b = new Bundle();
                        // For a non-null response partner is true, while boleto is still false
                        // because validate cleared it, so handler starts ValidarBoleto.
                        b.putBoolean("partner", IntegradorApplication.getInstance().getInfosPartner() != null ? true : false);
                        b.putBoolean("boleto", IntegradorApplication.getInstance().getInfosBoleto() != null ? true : false);

                        message.setData (b);
                        handler.handleMessage(message);
                    }

                }
        );
        NetworkManager.getInstance (context).addToRequestQueue(request);
    }

    private void getJsonBoleto(String url) {

        GsonRequest<InfosBoleto> request = new GsonRequest<InfosBoleto>(
                url,
                InfosBoleto.class,
                new NetworkListener<InfosBoleto>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onValidator.errorBoleto ("Erro ao consultar boleto.");
                    }

                    @Override
                    public void onResponse(InfosBoleto response) {
                        IntegradorApplication.getInstance().setInfosBoleto (response);
                        Bundle b = new Bundle();
                        // For a non-null response both flags are true, so handler calls success
                        // with the stored boleto.
                        b.putBoolean("partner", IntegradorApplication.getInstance().getInfosPartner() != null ? true : false);
                        b.putBoolean("boleto", IntegradorApplication.getInstance().getInfosBoleto() != null ? true : false);

                        message.setData (b);
                        handler.handleMessage(message);
                    }

                }
        );

        NetworkManager.getInstance (context).addToRequestQueue(request);
    }

    /**
     * errorPartner or errorBoleto receives a fixed Portuguese text when that request fails;
     * success receives the boleto when both requests answered.
     */
    public interface OnValidator {
        void errorPartner (String message);
        void errorBoleto (String message);
        void success (InfosBoleto infosBoleto);
    }
}

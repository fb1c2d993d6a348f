/*
 * Gets a payment-code result once and hands it to an OnValidator, caching it in the
 * IntegradorApplication singleton. validate returns a cached InfosConsultaCodigoPagamento at once;
 * otherwise an AsyncTask calls WebServiceCard on a background thread. A successful call reaches
 * success through handler, a failed call reaches errorConsulta through a posted Runnable, and an
 * exception reaches errorConsulta in onPostExecute, so each validate call produces at most one
 * callback.
 */
package br.com.elnoza.integrador.card;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import br.com.elnoza.integrador.IntegradorApplication;

/**
 * Valida a consulta codigo de pagamento do usuario em questao
 */
public class PaymentCardValidator {

    public Message message;
    public Context context;

    // Variavel do interface de callback
    private OnValidator onValidator;

    /**
     * Chama o validador da consulta codigo de pagamento via interface de callback.
     */
    public void validate(Context context, String values, OnValidator onValidator) {
        // Seta a interface de callback
        this.onValidator = onValidator;
        // Seta o context da consulta codigo de pagamento
        this.context = context;
        // A new Message is made for each call, then filled and sent by
        // getSaidaConsultaCodigoPagamento.
        message = new Message();

        // Once a result is cached, success runs synchronously before validate returns and no
        // request is made.
        if (IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento() == null) {
            new EntradaConsultarCodigoPagamento(values).execute();
        } else {
            onValidator.success(IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento());
        }
    }

    private void getSaidaConsultaCodigoPagamento(String values) {
        WebServiceCard webServiceCard = new WebServiceCard();
        boolean status = false;

        status = webServiceCard.consultarCodigoPagamentoBc();


        if (status) {
            Bundle data = new Bundle();
            // True only if a result is now cached; handleMessage calls success only in that case.
            data.putBoolean("consultaCodigoPagamento", IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento() != null);
            message.setData(data);

            handler.sendMessage(message);
        } else {
            // This path returns normally, so doInBackground still returns true and onPostExecute
            // adds no second error.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onValidator.errorConsulta("Informações não encontrada.");
                }
            });
        }
    }

    /**
     * The no-argument constructor binds to the looper of the thread that builds this object, so
     * both callbacks run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Boolean boolConsultaCodigoPagamento = msg.getData().getBoolean("consultaCodigoPagamento");

            if (boolConsultaCodigoPagamento) {
                onValidator.success(IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento());
            }
        }
    };

    class EntradaConsultarCodigoPagamento extends AsyncTask<Void, Void, Boolean> {

        private String error;
        private String infosCard;

        public EntradaConsultarCodigoPagamento(String values) {
            infosCard = values;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean sucesso = false;

            try {
                String values = "";

                if (IntegradorApplication.getInstance().getInfosConsultaCodigoPagamento() == null) {
                    getSaidaConsultaCodigoPagamento(values);
                }

                // Set even when the web call failed; only an exception leaves it false.
                sucesso = true;
            } catch (Exception error) {
                this.error = error.getMessage();
            }

            return sucesso;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                // error holds the exception message, which can be null.
                onValidator.errorConsulta(error);
            }
        }
    }

    /**
     * Interface de callback do pagamento.
     */
    public interface OnValidator {
        void success(InfosConsultaCodigoPagamento infosConsultaCodigoPagamento);

        void errorConsulta(String message);
    }
}

/*
 * Base for the broker AsyncTasks. It holds the caller's context and a snapshot of the stored
 * notification parameters, namely server, port, key, message id and message, read from default
 * shared preferences when each task is constructed. Subclasses read these through the getters to
 * build requests and to choose the service URL. removeParam deletes the stored parameters and can
 * cancel the status-bar notification. exibeMensagem shows a message in a dialog and then calls
 * removeParam(true). BROADCAST_BROKER is the intent action that carries a fetched message to
 * receivers.
 */
package br.com.elnoza.integrador.utils.broker.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.GCMIntentService;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.NotificationSettings;
import br.com.elnoza.integrador.utils.Strings;

public abstract class BrokerBase<T> extends AsyncTask<String, String, T> {

    /**
     * Receivers must register for this same action string to get the fetched message.
     */
    public static String BROADCAST_BROKER = "br.com.elnoza.BROKER";

    private String chave;
    private String idMensagem;
    private String servidor;
    private String porta;
    private String mensagem;
    /**
     * The package name, used as the tag when the notification is cancelled.
     */
    private String tag;

    private Context context;

    public BrokerBase(Context context) {
        this.context = context;
        // context must not be null; its package name becomes the notification tag.
        this.tag = context.getPackageName();
        // Parameters are read once, here, so later preference changes do not reach this instance.
        configParam();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Reads through IntegradorApplication's context, not the task's. A missing key leaves its
     * field unchanged, so on a new instance it stays null, and a repeat call keeps the old value
     * for any key removed since.
     */
    public void configParam() {
        String servidor = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).getString(NotificationSettings.PARAM_SERVIDOR, null);
        if (servidor != null) {
            this.servidor = servidor;
        }

        String porta = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).getString(NotificationSettings.PARAM_PORTA, null);
        if (porta != null) {
            this.porta = porta;
        }

        String chave = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).getString(NotificationSettings.PARAM_CHAVE, null);
        if (chave != null) {
            this.chave = chave;
        }

        String idMensagem = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).getString(NotificationSettings.PARAM_ID_MENSAGEM, null);
        if (idMensagem != null) {
            this.idMensagem = idMensagem;
        }

        String mensagem = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).getString(NotificationSettings.PARAM_MENSAGEM, null);
        if (mensagem != null) {
            this.mensagem = mensagem;
        }
    }

    public String getIdMensagem() {
        return idMensagem;
    }

    public void setIdMensagem(String idMensagem) {
        this.idMensagem = idMensagem;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    /**
     * Only the stored preferences are deleted; this instance's fields keep their values. apply
     * updates the preferences and writes them to disk asynchronously.
     */
    public void removeParam(boolean removeNotification) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();

        editor.remove(NotificationSettings.PARAM_SERVIDOR);
        editor.remove(NotificationSettings.PARAM_PORTA);
        editor.remove(NotificationSettings.PARAM_CHAVE);
        editor.remove(NotificationSettings.PARAM_MENSAGEM);
        editor.remove(NotificationSettings.PARAM_ID_MENSAGEM);

        editor.apply();

        // remove a notification exibida na barra de status
        if (removeNotification) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by the package-name tag and the
            // GCMIntentService.NOTIFICATION id, so only a notification posted with that same tag
            // and id is removed.
            notificationManager.cancel(tag, GCMIntentService.NOTIFICATION);
        }
    }


    public void exibeMensagem(String mensagem) {
        // A null or blank message shows nothing and leaves the stored parameters in place.
        if (!Strings.isNullOrWhite(mensagem)) {
            try {

                Analytics.trackScreen("Info_Celular", "Alerta_Novidades");

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
                customAlertDialog.setTitle(getContext().getString(R.string.app_title));
                customAlertDialog.setMessage(mensagem);

                // The dialog's one button only closes it.
                customAlertDialog.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // If building or showing the dialog throws, the catch below skips removeParam, so
                // the parameters stay stored.
                customAlertDialog.show();

                // se chegou aqui e porque a mensagem foi exibida ao usuario
                // portanto, remove da memoria os parametros para evitar exibir a mesma mensagem novamente
                removeParam(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Asks StorageManager to check the service-network database ZIP at the URL from the app settings,
 * targeting the "databases" folder. StorageManager calls back confirmDownload when a download is
 * pending. The download then starts only if confirmation is enabled, the activity is still alive
 * and the user answers "Sim"; it runs with a progress dialog. Errors reported through onError are
 * ignored.
 */
package br.com.elnoza.integrador.service;

import android.app.Activity;
import android.content.DialogInterface;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.network.StorageManager;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.CustomProgressDialog;

public class ServiceVerify {

    /**
     * Verifica se há atualização da base da Rede de Atendimento e, se houver, pergunta se deve baixá-la.
     *
     * @param activity activity usada para exibir os diálogos
     * @param showConfirmation para escolher se confirma ou não.
     */
    public static void init(final Activity activity, final boolean showConfirmation) {
        // With showConfirmation false, confirmDownload does nothing, so no download is started
        // from this call.
        StorageManager.getInstance(activity).cacheZIP(IntegradorApplication.getSettings().getRedeAtendimentoDowmnloadUrl(), "databases", new StorageManager.OnDownloadRequest() {
            @Override
            public void confirmDownload(final StorageManager instance) {
                if (showConfirmation) {
                    // Skips the dialog when the activity is closing, since showing a dialog on a
                    // finishing activity can fail.
                    if (!activity.isFinishing()) {

                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                        customAlertDialog.setTitle("Rede de Atendimento tem uma atualiza\u00E7\u00E3o dispon\u00EDvel.");
                        customAlertDialog.setMessage("Leva apenas alguns minutos, mas voc\u00EA n\u00E3o consegue usar o aplicativo enquanto atualiza. \n\nQuer fazer isso agora?");
                        customAlertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The progress dialog is created here and handed to
                                // StorageManager, which runs the download against it.
                                instance.initDownloadWithProgress(CustomProgressDialog.show(activity, "Fazendo o download..."));

                            }
                        });
                        customAlertDialog.setNegativeButton("N\u00E3o", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        customAlertDialog.show();
                    }

                }
            }

            // Failures from the check or download get no handling or user feedback here.
            @Override
            public void onError(Exception cause) {

            }
        });


    }

}

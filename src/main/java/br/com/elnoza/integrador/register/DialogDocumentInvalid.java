/*
 * Builds the two-button alert each time the fragment creates its dialog. Only the positive button
 * has a click listener; Cancelar, Back and a touch outside just dismiss.
 */
package br.com.elnoza.integrador.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Aviso de documentos recusados na análise: "Reenviar" chama processUpdate do listerner (que
 * deve ser atribuído antes do toque), "Cancelar" só fecha.
 */
public class DialogDocumentInvalid extends DialogFragment {

    /**
     * Public field, not saved in the arguments, so a fragment the system recreates has it null
     * again until the host sets it.
     */
    public DialogDocumentInvalidListerner listerner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Documentos recusados")
                .setMessage("Um ou mais documentos enviados não foram aceitos. Deseja reenviar os documentos?")
                .setPositiveButton("Reenviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listerner.processUpdate();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
    }

    public interface DialogDocumentInvalidListerner {
        void processUpdate();
    }
}

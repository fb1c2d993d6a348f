/*
 * Builds an alert with only a positive button, so OK is the one path to processUpdate; Back or a
 * touch outside dismisses without calling it.
 */
package br.com.elnoza.integrador.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Aviso de cadastro que não pode ser atualizado pelo aplicativo: orienta ir a uma agência; o OK
 * chama processUpdate do listerner.
 */
public class DialogDocumentNotUpdate extends DialogFragment {

    /**
     * Public field, not saved in the arguments, so it is null again after the system recreates the
     * fragment until the host sets it.
     */
    public DialogDocumentNotUpdateListerner listerner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Cadastro não atualizado")
                .setMessage("Não é possível atualizar seu cadastro pelo aplicativo. Vá até uma agência.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listerner.processUpdate();
                    }
                })
                .create();
    }

    public interface DialogDocumentNotUpdateListerner {
        void processUpdate();
    }
}

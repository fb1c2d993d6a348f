package br.com.elnoza.integrador.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Diálogos simples de interface.
 */
public class UITools {

    /** Mostra uma mensagem de erro com um botão OK; o título pode ser nulo. */
    public static void showError(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

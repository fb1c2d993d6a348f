/*
 * Shows the fingerprint prompt dialog and updates its icon and status text while Pass runs
 * authentication. Closing the dialog cancels Reprint authentication and notifies the optional
 * Handler: 2 when the Cancel button is pressed and 0 for any other dismissal that was not marked
 * as an action. showInputDialogTouchId must run before the other methods, because they all use the
 * alert it creates.
 */
package br.com.elnoza.integrador.fingerprint;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

import com.github.ajalt.reprint.core.Reprint;

public class PopUpDialog {
    private Activity context;
    private Handler handler;
    /**
     * When true, the dismiss listener sends nothing; it is set by the Cancel button and by Pass
     * after a successful scan.
     */
    private boolean actionDialogDismiss;
    AlertDialog alert;


    public PopUpDialog(Activity context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    protected void showInputDialogTouchId() {
        View promptView = LayoutInflater.from(context).inflate(R.layout.activity_dialog_touch_id, null);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        // The dialog stays cancelable, so back or an outside touch also dismisses it and leads to
        // message 0 through the dismiss listener.
        alertDialogBuilder.setCancelable(true).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Reprint.cancelAuthentication();
                actionDialogDismiss = true;
                if (handler != null) {
                    handler.sendEmptyMessage(2);
                }
            }
        });
        alert = alertDialogBuilder.create();
        // Authentication is cancelled on every dismissal, so the sensor does not keep listening
        // after the prompt has closed.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Reprint.cancelAuthentication();
                if (handler != null && !actionDialogDismiss) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
        alert.show();
    }

    protected void actionDialogDismiss() {
        actionDialogDismiss = true;
    }

    protected void clousePopUp() {
        alert.dismiss();
    }

    /**
     * Restores the idle sensor icon and instruction text; both views come from the inflated layout
     * of the current alert.
     */
    protected void showListening() {
        ImageView iv = (ImageView) alert.findViewById(R.id.fingerprint_icon);
        TextView tv = (TextView) alert.findViewById(R.id.fingerprint_status);
        iv.setImageResource(R.drawable.ic_touch);
        tv.setText(context.getString(R.string.txtSensorBiometrio));

    }

    /**
     * Replaces the status with the given text and an exclamation icon; Pass calls it for each
     * failure and for each lockout countdown tick.
     */
    protected void setError(String text) {
        ImageView iv = (ImageView) alert.findViewById(R.id.fingerprint_icon);
        TextView tv = (TextView) alert.findViewById(R.id.fingerprint_status);
        iv.setImageResource(R.mipmap.ic_exclamation);
        tv.setText(text);
    }

}

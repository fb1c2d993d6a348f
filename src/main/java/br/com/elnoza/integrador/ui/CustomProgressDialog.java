/*
 * Title-less progress dialog whose only content is the progress layout with a message text. Each
 * constructor runs init() after the superclass constructor, so the content view and message field
 * exist before setMessage is called. The static show factories build a themed instance, set its
 * message, display it and keep it in a shared static field.
 */
package br.com.elnoza.integrador.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

public class CustomProgressDialog extends Dialog {

    private TextView tvProgress;
    /**
     * Defaults to false, so the two constructors that do not take this flag give a dialog that
     * Back cannot cancel.
     */
    private boolean cancelable;
    /**
     * Holds only the most recent dialog made by a show factory; each call replaces it.
     */
    private static CustomProgressDialog customProgressDialog;

    public CustomProgressDialog(Context context) {
        super(context);
        init();
    }

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    public CustomProgressDialog(Context context, int theme, boolean cancelable) {
        super(context, theme);
        // Must be assigned before init(), which applies it through setCancelable.
        this.cancelable = cancelable;
        init();
    }

    public CustomProgressDialog(Context context, boolean cancelable) {
        super(context, cancelable, (DialogInterface.OnCancelListener) null);
        this.cancelable = cancelable;
        init();
    }

    public CustomProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.cancelable = cancelable;
        init();
    }

    private void init() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Wraps content on both axes so the window is only as large as the inflated progress
        // layout.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.setContentView(View.inflate(getContext(), R.layout.progress_dialog, null), params);
        this.setCancelable(cancelable);

        tvProgress = (TextView) this.findViewById(R.id.tvProgress);
    }

    public void setMessage(String message) {
        tvProgress.setText(message);
    }

    public static CustomProgressDialog show(Context context, String message) {
        customProgressDialog = new CustomProgressDialog(context, R.style.AppTheme_Dialog);
        customProgressDialog.setMessage(message);
        customProgressDialog.show();

        return customProgressDialog;
    }

    public static CustomProgressDialog show(Context context, String message, boolean cancelable) {
        customProgressDialog = new CustomProgressDialog(context, R.style.AppTheme_Dialog, cancelable);
        customProgressDialog.setCancelable(cancelable);
        customProgressDialog.setMessage(message);
        customProgressDialog.show();

        return customProgressDialog;
    }
}

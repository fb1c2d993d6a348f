/*
 * An AlertDialog builder that styles its dialog with asset fonts and a shared button color, and
 * lets callers attach plain view click listeners to the three buttons. Callers configure it like a
 * normal builder, adding buttons through the setXButtonClick methods, then call show. Once the
 * dialog is displayed, show applies fonts, colors and the stored listeners to the live buttons.
 * The created dialog is kept in a field, and dismiss acts on the one made by the latest show call.
 */
package com.elnoza.ciandt.gms.samples.vision.face.bra;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnoza.ciandt.gms.samples.vision.R;

public class BRACustomAlertDialog extends AlertDialog.Builder {
    /**
     * Inflated once per builder and reused as the custom title view by both setTitle overloads.
     */
    private BRATypefaceTextView typefaceTextView;
    private AlertDialog alertDialog;

    /**
     * Attached in onShow; while one stays null, that button keeps the dialog's default handling,
     * which closes the dialog.
     */
    private View.OnClickListener onClickListenerPositive;
    private View.OnClickListener onClickListenerNegative;
    private View.OnClickListener onClickListenerNeutral;

    private boolean isCancelable;

    public BRACustomAlertDialog(Context context) {
        super(context);

        init();
    }

    public BRACustomAlertDialog(Context context, int style) {
        super(context, style);

        init();
    }

    private void init() {
        typefaceTextView = (BRATypefaceTextView) View.inflate(getContext(), R.layout.bra_action_bar_title, null);
    }

    public AlertDialog show() {
        alertDialog = create();

        // The buttons and message view are reachable only once the dialog is shown, so all styling
        // waits for this callback.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                TextView textMessage = (TextView) ((AlertDialog) dialogInterface).findViewById(android.R.id.message);
                Button buttonPositive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                Button buttonNegative = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button buttonNeutral = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEUTRAL);

                buttonPositive.setTypeface(getTypeface(R.string.newjunebold));
                buttonNegative.setTypeface(getTypeface(R.string.newjunebold));
                buttonNeutral.setTypeface(getTypeface(R.string.newjunebold));

                if (textMessage != null) {
                    textMessage.setTypeface(getTypeface(R.string.newjunebook));
                }

                int buttonColor = getContext().getResources().getColor(R.color.button_dialog);

                buttonPositive.setTextColor(buttonColor);
                // A listener set directly on the Button replaces the dialog's own handler, so a
                // click no longer closes the dialog unless the listener calls dismiss.
                if (onClickListenerPositive != null)
                    buttonPositive.setOnClickListener(onClickListenerPositive);

                buttonNegative.setTextColor(buttonColor);
                if (onClickListenerNegative != null)
                    buttonNegative.setOnClickListener(onClickListenerNegative);

                buttonNeutral.setTextColor(buttonColor);
                if (onClickListenerNeutral != null)
                    buttonNeutral.setOnClickListener(onClickListenerNeutral);
            }
        });

        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        alertDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        alertDialog.show();
        return alertDialog;
    }

    public void setPositiveButtonClick(String text, View.OnClickListener onClickListener) {
        this.onClickListenerPositive = onClickListener;
        // Null still adds the button with its text; the real handler is attached in show.
        super.setPositiveButton(text, null);
    }

    public void setNegativeButtonClick(String text, View.OnClickListener onClickListener) {
        this.onClickListenerNegative = onClickListener;
        super.setNegativeButton(text, null);
    }

    public void setNeutralButtonClick(String text, View.OnClickListener onClickListener) {
        this.onClickListenerNeutral = onClickListener;
        super.setNeutralButton(text, null);
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    public void setIsCancelable(boolean isCancelable) {
        // Keeps the field in step with the builder's flag; calling setCancelable directly leaves
        // the field unchanged.
        this.isCancelable = isCancelable;
        this.setCancelable(this.isCancelable());
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // A null or blank title is ignored, leaving any earlier title in place.
        if (title != null && !BRAStrings.isNullOrWhite(title.toString())) {
            typefaceTextView.setText(title);
            super.setCustomTitle(typefaceTextView);
        }

        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int title) {
        String strTitle = getContext().getResources().getString(title);

        if (!BRAStrings.isNullOrWhite(strTitle)) {
            typefaceTextView.setText(strTitle);
            super.setCustomTitle(typefaceTextView);
        }

        return this;
    }

    private Typeface getTypeface(int fontNameResId) {
        // The string resource names the asset file, so a value of "x.ttf" loads "fonts/x.ttf";
        // each call loads the font again.
        return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + getContext().getString(fontNameResId));
    }

    public void dismiss() {
        this.alertDialog.dismiss();
    }
}

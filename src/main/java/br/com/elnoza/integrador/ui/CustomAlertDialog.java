/*
 * AlertDialog builder that styles the dialog when it is shown. It sets the app fonts, a colour and
 * 14dp text on the message and on the three buttons, and uses an inflated custom view as the
 * title. Button listeners registered through the setXxxButtonClick methods are View listeners
 * attached in onShow. They replace the button's own handler, so the dialog closes only if the
 * listener calls dismiss. Item lists are drawn by two inner adapters. alertDialog is assigned only
 * in show, so dismiss and the radio callback need show to have run first.
 */
package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.font.TypefaceTextView;
import br.com.elnoza.integrador.utils.Strings;

public class CustomAlertDialog extends AlertDialog.Builder {

    private TypefaceTextView typefaceTextView;
    private boolean isCancelable;
    private View.OnClickListener onClickListenerPositive;
    private View.OnClickListener onClickListenerNegative;
    private View.OnClickListener onClickListenerNeutral;
    private Context context;
    private AlertDialog alertDialog;

    public CustomAlertDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init();
    }

    private void init() {
        // The title view is inflated once per builder and reused by both setTitle overloads.
        typefaceTextView = (TypefaceTextView) View.inflate(getContext(), R.layout.action_bar_title, null);
    }

    @Override
    public AlertDialog show() {
        // Styling depends on this override; a dialog made with create() alone gets none of it.
        alertDialog = create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The message view may be absent, for example in a list dialog, hence the null
                // check before styling it.
                TextView textMessage = (TextView) ((AlertDialog) dialog).findViewById(android.R.id.message);

                Button buttonPositive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                Button buttonNegative = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                Button buttonNeutral = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL);

                buttonPositive.setTypeface(getTypeface(R.string.newjunebold));
                buttonNegative.setTypeface(getTypeface(R.string.newjunebold));
                buttonNeutral.setTypeface(getTypeface(R.string.newjunebold));

                if (textMessage != null) {
                    textMessage.setTypeface(getTypeface(R.string.newjunebook));
                    textMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }

                // One colour from R.color.button_dialog is shared by all three buttons.
                int color = CustomAlertDialog.this.getContext().getResources().getColor(R.color.button_dialog);

                buttonPositive.setTextColor(color);
                buttonPositive.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // A button without a registered View listener keeps the platform's default click
                // handling.
                if (onClickListenerPositive != null) {
                    buttonPositive.setOnClickListener(onClickListenerPositive);
                }

                buttonNegative.setTextColor(color);
                buttonNegative.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                if (onClickListenerNegative != null) {
                    buttonNegative.setOnClickListener(onClickListenerNegative);
                }

                buttonNeutral.setTextColor(color);
                buttonNeutral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                if (onClickListenerNeutral != null) {
                    buttonNeutral.setOnClickListener(onClickListenerNeutral);
                }
            }
        });

        alertDialog.show();
        return alertDialog;
    }

    public void setPositiveButtonClick(String text, View.OnClickListener onClickListener) {
        onClickListenerPositive = onClickListener;
        // A null listener makes the builder create the button with its text; the real listener is
        // attached in onShow.
        setPositiveButton(text, null);
    }

    public void setNegativeButtonClick(String text, View.OnClickListener onClickListener) {
        onClickListenerNegative = onClickListener;
        setNegativeButton(text, null);
    }

    public void setNeutralButtonClick(String text, View.OnClickListener onClickListener) {
        onClickListenerNeutral = onClickListener;
        setNeutralButton(text, null);
    }
    @Override
    public AlertDialog.Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        // Items from a string-array resource are drawn by the custom Adapter, and the listener
        // receives the tapped position.
        setAdapter(new Adapter(getContext().getResources().getStringArray(itemsId)), listener);
        return this;
    }
    @Override
    public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        setAdapter(new Adapter(items), listener);
        return this;
    }

    @Override
    public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);

        // The custom radio adapter checks the rows itself and calls the listener with alertDialog
        // and the newly checked position.
        setAdapter(new AdapterRadio(items, checkedItem, listener), listener);
        return this;
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    public void setIsCancelable(boolean isCancelable) {
        this.isCancelable = isCancelable;
        // Applies the flag to the builder as well, so the created dialog honours it.
        setCancelable(isCancelable());
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // Null or whitespace-only titles are ignored, so no custom title is set for them.
        if (title != null && !Strings.isNullOrWhite(title.toString())) {
            typefaceTextView.setText(title);
            setCustomTitle(typefaceTextView);
        }
        return this;
    }

    @Override
    public AlertDialog.Builder setTitle(int titleId) {
        // Same rule as the CharSequence overload, applied to the resolved resource string.
        String title = getContext().getResources().getString(titleId);
        if (!Strings.isNullOrWhite(title)) {
            typefaceTextView.setText(title);
            setCustomTitle(typefaceTextView);
        }
        return this;
    }

    private Typeface getTypeface(int fontId) {
        // The font file name is the value of the given string resource under the assets fonts
        // folder, loaded anew on each call.
        return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + getContext().getString(fontId));
    }

    private class Adapter extends BaseAdapter {

        private CharSequence[] items;

        public Adapter(CharSequence[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public CharSequence getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = View.inflate(CustomAlertDialog.this.getContext(), R.layout.adapter_alert_dialog, null);
            TextView tvAdapter = (TextView) view.findViewById(R.id.tvAdapter);
            tvAdapter.setText(getItem(position).toString());
            return view;
        }
    }

    private class AdapterRadio extends BaseAdapter {

        private CharSequence[] items;
        private int checkedItem;
        private DialogInterface.OnClickListener listener;

        public AdapterRadio(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public CharSequence getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh from spinner_custom and checked only if its position
            // equals checkedItem.
            View view = View.inflate(CustomAlertDialog.this.getContext(), R.layout.spinner_custom, null);

            RadioButton radio = (RadioButton) view.findViewById(R.id.radio);
            radio.setText(getItem(position).toString());
            radio.setChecked(checkedItem == position);
            radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Fires only when a radio becomes checked, passing its row position. The
                    // rows are redrawn so only that radio stays checked.
                    if (isChecked) {
                        checkedItem = position;
                        notifyDataSetChanged();
                    }
                    if (listener != null && isChecked) {
                        listener.onClick(alertDialog, position);
                    }
                }
            });


            return view;
        }
    }

    /**
     * Closes the dialog created by the last show call.
     */
    public void dismiss() {
        //regular dismiss alert dialog
        alertDialog.dismiss();
    }

}

/*
 * Yes/no dialog fragment with caller-supplied title, message and button labels that reports the
 * choice to a listener. setViewLabel must be called before the dialog is shown, because
 * onCreateView reads the stored strings. The strings survive recreation through the saved state,
 * but the listener does not, so after recreation a tap only closes the dialog. onCreateDialog
 * supplies a bare, untitled Dialog whose content the fragment's own view then fills.
 */
package br.com.elnoza.integrador.register;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;

public class DialogConfirmRegister extends DialogFragment implements View.OnClickListener {

    public LinearLayout btnCancel, btnConfirm;
    public DialogConfirmRegisterListerner listerner;
    public TextView title, message, confirmTitle, cancelTitle;

    /**
     * Label texts from setViewLabel, saved and restored under their own names.
     */
    String _title, _message, _confirmTitle, _cancelTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the fragment is recreated; the listener is not restored and stays null.
        if (savedInstanceState != null) {
            _title = savedInstanceState.getString("_title");
            _message = savedInstanceState.getString("_message");
            _confirmTitle = savedInstanceState.getString("_confirmTitle");
            _cancelTitle = savedInstanceState.getString("_cancelTitle");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("_title", _title);
        outState.putString("_message", _message);
        outState.putString("_confirmTitle", _confirmTitle);
        outState.putString("_cancelTitle", _cancelTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Placeholder content; the view inflated in onCreateView is later set as the dialog's
        // content by DialogFragment.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        return dialog;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_register_dialog, container, false);
        btnCancel = (LinearLayout) view.findViewById(R.id.btn_cancel);
        btnConfirm = (LinearLayout) view.findViewById(R.id.btn_confirm);

        title = (TextView) view.findViewById(R.id.title);
        confirmTitle = (TextView) view.findViewById(R.id.confirm_title);
        cancelTitle = (TextView) view.findViewById(R.id.cancel_title);
        message = (TextView) view.findViewById(R.id.message);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        // _title must be non-null here; an empty string hides the title row while message and
        // buttons stay.
        if(_title.isEmpty()){
            title.setVisibility(View.GONE);
        }
        title.setText(_title);
        message.setText(_message);
        confirmTitle.setText(_confirmTitle);
        cancelTitle.setText(_cancelTitle);

        return view;
    }

    /**
     * Stores the four labels and the callback; must run before show.
     */
    public void setViewLabel(String title, String message, String confirmButton, String cancelButton,  DialogConfirmRegisterListerner callback) {
        _title = title;
        _message = message;
        _confirmTitle = confirmButton;
        _cancelTitle = cancelButton;
        listerner = callback;
    }

    @Override
    public void onClick(View v) {
        // Every click closes the dialog first; the listener is called only if one is set.
        this.dismiss();
        if (listerner == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_confirm:
                listerner.confirm();
                break;
            case R.id.btn_cancel:
                listerner.cancel();
                break;
        }
    }

    public interface DialogConfirmRegisterListerner {
        void confirm();

        void cancel();
    }
}

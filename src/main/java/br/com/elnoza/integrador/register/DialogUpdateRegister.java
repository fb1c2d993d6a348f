/*
 * Shows a two-button prompt asking the user to update their registration, and keeps a stored count
 * of how often it was put off so that callers can throttle it. Callers ask showAgain() before
 * showing it. That call loads the stored counters into the static fields decline and
 * declineInterval, which save() and the reset methods then read and write back to the same
 * preferences file. Pressing "later" dismisses the dialog and raises the decline count, while
 * pressing "update" hands control to the listener. firstAccess switches both the texts and the
 * analytics event names.
 */
package br.com.elnoza.integrador.register;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.font.TypefaceTextView;
import br.com.elnoza.integrador.utils.Analytics;

public class DialogUpdateRegister extends DialogFragment implements View.OnClickListener {

    private static String TAG = DialogUpdateRegister.class.getName();
    /**
     * The preferences file name is built from the app-id string while the class is initialised, so
     * the application context must already exist when this class is first loaded.
     */
    private static String SHARED_CONFIG = "Register_" + IntegradorApplication.getContext().getString(R.string.app_name_id);

    public interface DialogUpdateRegisterListerner {
        void processUpdate();
    }

    /**
     * Must be set by the caller before the update button is pressed: onClick calls it without a
     * null check and does not dismiss the dialog itself, leaving that to the listener.
     */
    public DialogUpdateRegisterListerner listerner;

    public LinearLayout btnLater, btnUpdate;
    public TypefaceTextView txv, tvMessage, tvTitle, tvllUpdate;

    /**
     * Static copies of the stored counters, shared by every instance; they are only as current as
     * the last showAgain() or reset call.
     */
    public static int decline = 0;
    public static int declineInterval = 0;
    /**
     * Number of suppressed checks allowed, once declines pass 5, before the dialog is shown again.
     */
    public static int interval = 15;
    public static boolean firstAccess = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty root and the title-less window only give the dialog its frame; DialogFragment
        // then uses the view returned from onCreateView as the content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_updateregister, container, false);

        this.tvMessage = (TypefaceTextView) view.findViewById(R.id.txv_dialog_01);
        this.tvTitle = (TypefaceTextView) view.findViewById(R.id.txv_dialog_00);
        this.tvllUpdate = (TypefaceTextView) view.findViewById(R.id.tvllUpdate);

        // When firstAccess is false, the layout's own texts are kept.
        if (firstAccess) {
            tvTitle.setText("Atualize seu cadastro com o Bradesco");
            tvMessage.setText("É simples e você faz tudo por aqui.");
            tvllUpdate.setText("Atualizar agora");
        }

        this.btnLater = (LinearLayout) view.findViewById(R.id.btn_later);
        this.btnUpdate = (LinearLayout) view.findViewById(R.id.btn_update);

        this.btnLater.setOnClickListener(this);
        this.btnUpdate.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_later:

                if (firstAccess) {
                    Analytics.trackEvent("Atualizacao_Cadastral", "Pop_up_Consultar_Status_do_Cadastro_Depois");
                }else{
                    Analytics.trackEvent("Atualizacao_Cadastral", "Acessar_a_Conta_POP_UP_Atualizar_seu_Cadastro_Depois");
                }

                // save() writes decline + 1 using the count loaded by the last showAgain();
                // without that earlier call decline is 0 and the stored value becomes 1.
                dismiss();
                save();
                break;
            case R.id.btn_update:

                if (firstAccess) {
                    Analytics.trackEvent("Atualizacao_Cadastral", "Pop_up_Consultar_Status_do_Cadastro_Consultar_Agora");
                }else{
                    Analytics.trackEvent("Atualizacao_Cadastral", "Acessar_a_Conta_POP_UP_Atualizar_seu_Cadastro_Agora");
                }

                listerner.processUpdate();
                break;
        }
    }

    /**
     * Returns true when the dialog may be shown, and false when it should be skipped or the
     * preferences could not be read. While decline is above 5, each call also advances or resets
     * the stored interval counter, so it is not a pure query.
     */
    public static boolean showAgain() {
        boolean result;
        try {
            result = true;
            SharedPreferences settings = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG , Context.MODE_PRIVATE);
            decline = settings.getInt("Decline", 0);
            declineInterval = settings.getInt("DeclineInterval", 0);

            // After more than 5 declines, only show again once every "interval" checks
            if (decline > 5) {
                // Example: with decline 6 and an interval counter of 0, the next 15 calls return
                // false and raise the counter to 15. The 16th call finds it equal to interval,
                // resets both counters and returns true, so decline counting then starts again
                // from 0.
                if(declineInterval == interval){
                    resetDecline();
                    resetDeclineInterval(true);
                }else{
                    resetDeclineInterval(false);
                    result = false;
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static void save() {
        try {
            SharedPreferences settings = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG , Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("Decline", decline + 1);
            editor.apply();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * true sets the interval counter to 0 and false increments it. Either way the new value is
     * stored with apply(), which writes asynchronously, while the static field changes at once.
     */
    public static void resetDeclineInterval(boolean reset) {
        try {

            if(reset){
                declineInterval = 0;
            }else{
                declineInterval++;
            }

            SharedPreferences settings = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG , Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("DeclineInterval", declineInterval);
            editor.apply();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Clears the stored count and the static decline field.
     */
    public static void resetDecline() {
        // Only Decline is cleared here; the interval counter is reset separately through
        // resetDeclineInterval(true).
        try {
            decline = 0;
            SharedPreferences settings = IntegradorApplication.getContext().getSharedPreferences(SHARED_CONFIG , Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("Decline", 0);
            editor.apply();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
}

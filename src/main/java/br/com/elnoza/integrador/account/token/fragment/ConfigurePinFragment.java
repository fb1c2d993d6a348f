/*
 * Collects a four-digit PIN twice, checks it, and stores it for one profile. A tap on the button
 * runs verificaPINs, which either reports a problem or calls trocaPIN; a blank PIN may first need
 * a Yes through VazioSimListener. trocaPIN passes the PIN to GerenciadorConfig, saves it through
 * Pass, and then either shows a confirmation dialog that leads to TokenFragment or hands the
 * profile to the PINCallback and closes the activity. The config, profile, edit flag and callback
 * come only from the newInstance factories.
 */
package br.com.elnoza.integrador.account.token.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.TokenAdvertisingActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

public class ConfigurePinFragment<T extends ActivityBase> extends FragmentBase<T> {

    private TextView  tvTitulo;
    /**
     * May be null when a factory receives null; read it through getGerenciadorConfig, which then
     * falls back to the current config.
     */
    private GerenciadorConfig gerenciadorConfig;
    private Perfil perfil;
	/**
	 * Chooses the title, the confirmation texts, and whether the stored transparent-token status
	 * is deleted before the new PIN is set.
	 */
	private boolean isEdit;
    /**
     * When null, trocaPIN ends with a dialog; when set, it ends with pinSetado followed by finish
     * on the host activity.
     */
    private PINCallback pinCallback;

    private EditText etPin1;
    private EditText etPin2;
    private LinearLayout llPin1;
    private LinearLayout llPin2;
    private PopupHelper popupHelper;
    private View view;
    private Button btPin;

    private DatabaseHelper dh;

    /**
     * Leaves the callback null, so a successful save ends in the confirmation dialog and, under a
     * TokenActivity host, a switch to TokenFragment.
     */
    public static FragmentBase newInstance(GerenciadorConfig gerencia, Perfil perfil, boolean isEdit) {
        ConfigurePinFragment<TokenActivity> fragment = new ConfigurePinFragment();
        fragment.gerenciadorConfig = gerencia;
        fragment.perfil = perfil;
        fragment.isEdit = isEdit;
        fragment.pinCallback = null;
        return fragment;
    }

    /**
     * Keeps the callback, so a successful save calls pinSetado with the profile and then closes
     * the host activity.
     */
    public static FragmentBase newInstance(GerenciadorConfig gerencia, Perfil perfil, boolean isEdit, PINCallback callback) {
        ConfigurePinFragment<TokenAdvertisingActivity> fragment = new ConfigurePinFragment();
        fragment.gerenciadorConfig = gerencia;
        fragment.perfil = perfil;
        fragment.isEdit = isEdit;
        fragment.pinCallback = callback;
        return fragment;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        popupHelper = new PopupHelper(activity);
        dh = new DatabaseHelper(getActivity());

        setTitle();

        Analytics.trackScreen("Token","Configurar_PIN");
	}

    @Override
    @Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.fragment_configure_pin, null);
        llPin1 = (LinearLayout)view.findViewById(R.id.llPin1);
        etPin1 = (EditText)view.findViewById(R.id.etPin1);
        llPin2 = (LinearLayout)view.findViewById(R.id.llPin2);
        etPin2 = (EditText)view.findViewById(R.id.etPin2);
        btPin = (Button)view.findViewById(R.id.btPin);
        tvTitulo = (TextView)view.findViewById(R.id.fragment_configure__pin_tvtitulo);

        if(isEdit) {
            tvTitulo.setText("ALTERAR PIN");
        } else {
            tvTitulo.setText("CADASTRAR PIN");
        }
        closeKeyboard(getActivity(), view.getWindowToken());
        // Both fields are capped at four characters, so the length check in verificaPINs can only
        // catch input that is too short.
        etPin1.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        etPin2.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        btPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificaPINs();
            }
        });
        etPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Once the first field holds four characters, focus moves to the confirmation
                // field.
                if(etPin1.getText().length() == 4){
                    etPin2.requestFocus();
                }
            }
        });

        return view;
	}

    /**
     * Checks run in this order: different texts, then both fields blank, then length, then
     * trocaPIN. For example, "12" typed in both fields is equal and not blank but two characters
     * long, so the digits alert appears and both fields are cleared.
     */
    private void verificaPINs() {
        if (!etPin1.getText().toString().equals(etPin2.getText().toString())){
            Util.showDialogCustom(activity, null, "Senha e confirmação de senha não conferem!");
        } else {
            if(Strings.isNullOrWhite(etPin1) && Strings.isNullOrWhite(etPin2)) {
                // pin em branco!
                if (getGerenciadorConfig().getParams().isPinObrigatorio()) {
                    popupHelper.atencao(R.string.pinconfig_obrigatorio, null);
                } else {
                    // On Yes, trocaPIN runs with empty text, so the PIN is stored as 0 with
                    // pinInformado false.
                    popupHelper.popupSimNao(R.string.atencao, R.string.pinconfig_vazioalerta, new VazioSimListener(), null);
                }
            } else {
                if(etPin1.getText().length() != 4 || etPin1.getText().length() != 4) {
                    popupHelper.alerta(R.string.pinconfig_digitos, null);
                    clear();
                } else if (!etPin1.getText().toString().equals(etPin2.getText().toString())) {
                    popupHelper.alerta(R.string.pinconfig_diferentes, null);
                    clear();
                } else {
                    trocaPIN();
                }
            }
        }
    }

    /**
     * Empties both fields and returns focus to the first, ready for a fresh entry.
     */
    private void clear() {
        etPin1.getText().clear();
        etPin2.getText().clear();
        etPin1.requestFocus();
    }

    private void trocaPIN() {
        int pin = 0;
        boolean pinInformado;
        String etPin1Text = etPin1.getText().toString();
        // cadastro de PIN

        if ( isEdit )
        {

            // In edit mode, deletes the stored transparent-token status keyed by the profile's
            // serial number as text. This happens before the PIN is replaced.
            StatusMTokenTransparent token = new StatusMTokenTransparent();
            token.excluirMTokenTransparent(activity, "" + perfil.getConfiguracao().getNumSerie());

        }
        // Only exactly four characters count as an entered PIN. Blank text leaves pin at 0, and
        // the flag tells that case apart from a typed "0000". A leading zero is lost in the int,
        // so "0420" becomes 420.
        pinInformado = (etPin1Text.length() == 4);
        if (etPin1Text.length() == 4) {
            pin = Integer.parseInt(etPin1Text);
        }
        getGerenciadorConfig().trocaPINcomLogin(pin, pinInformado, perfil );
        new Pass(activity, null).setNewToken(true);
        // Saves the raw field text, which is empty in the blank-PIN case.
        Pass.savePIN(activity, etPin1Text, perfil);
        if ( pinCallback == null )
        {
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            // Edit mode shows an empty title with a short message; creation mode shows a title and
            // instructions.
            customAlertDialog.setTitle(isEdit ? "" : "PIN criado");
            customAlertDialog.setMessage(isEdit ? "PIN alterado" : "Digite na tela do Portal Exemplo a chave de segurança que aparecer no visor.\nSe estiver ativando pelo Fone Fácil, basta informá-la ao atendente.");
            customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Only a TokenActivity host moves on to TokenFragment for this profile; any
                    // other host just closes the dialog.
                    if(activity instanceof TokenActivity){
                        ((TokenActivity) activity).switchFragment(TokenFragment
                                .newInstance(perfil));
                    }
                    Analytics.trackScreen("Token","Senha_Pessoal");
                }
            });
            customAlertDialog.show();

        }
        else
        {
            pinCallback.pinSetado(perfil);
            activity.finish();
        }
    }

    /**
     * Yes handler of the blank-PIN confirmation; it stores the PIN through the same trocaPIN path
     * as a typed one.
     */
    class VazioSimListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            trocaPIN();
        }
    }

    @Override
	public Screen getCode() {
		return Screen.CONFIGURAR_PIN;
	}

    /**
     * Lazily replaces a null config with GerenciadorConfig.current() and keeps it for later calls.
     */
    public GerenciadorConfig getGerenciadorConfig()
    {
        if (gerenciadorConfig == null)
        {
            gerenciadorConfig = GerenciadorConfig.current();
        }
        return gerenciadorConfig;
    }
}

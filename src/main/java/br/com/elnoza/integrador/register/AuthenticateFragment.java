/*
 * A registration step that asks for the password of an account received in the fragment arguments
 * and checks it through the activity's auth object. onCreateView reads the RegisterDocuments
 * model, and bind then wires the owner-type picker and the login button and pre-fills agency and
 * account. openToken copies the model into a SessionRequest and starts an asynchronous password
 * check with this fragment as the LoginCallback. The progress dialog shown there is hidden by
 * onSuccess, onPasswordSuccess or onFail. On password success the same model, now holding the
 * password, is handed to TokenFragment under the same key.
 */
package br.com.elnoza.integrador.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.UITools;
import br.com.elnoza.kit.LoginCallback;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.oauth.model.AccessTokenResponse;

import java.security.Key;

public class AuthenticateFragment extends FragmentBase<MainActivity> implements LoginCallback {

    /**
     * Argument key for the serialized RegisterDocuments model, used both to receive it here and to
     * pass it on to TokenFragment.
     */
    public static String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";
    /**
     * Index into the account_owner_type array; the picker preselects it and writes the user's
     * choice back, starting at the first entry.
     */
    int account_type = 0;
    EditText account;
    EditText agency;
    EditText password;
    LinearLayout btAccountType;
    TextView lblAccountType;
    RelativeLayout btLogin;

    RegisterDocuments model;
    View view;

    @Override
    public Screen getCode() {
        return Screen.REGISTER_ATHENTICATE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = View.inflate(activity, R.layout.fragment_register_authenticate, null);
        // getArguments must be non-null or this line throws; a null model is tolerated by bind,
        // which then leaves the fields empty.
        model = (RegisterDocuments) getArguments().getSerializable(BUNDLE_ACCOUNT);
        bind();
        Analytics.trackScreen("Atualizacao_Cadastral", "Acessar_a_Conta");
        return view;
    }

    public void bind() {

        lblAccountType = (TextView) view.findViewById(R.id.lblAccountType);
        btAccountType = (LinearLayout) view.findViewById(R.id.btAccountType);
        btAccountType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomAlertDialog mAlertDialog = new CustomAlertDialog(activity);
                mAlertDialog.setTitle(R.string.ownership);
                mAlertDialog
                        .setSingleChoiceItems(getResources().getStringArray(R.array.account_owner_type), account_type, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Choosing an item stores its index and shows the same array entry
                                // as the label, e.g. which 1 shows the second string, then closes
                                // the picker.
                                account_type = which;
                                lblAccountType.setText(getResources().getStringArray(R.array.account_owner_type)[which]);
                                dialog.dismiss();

                            }
                        });
                // The only button is a positive one labelled Cancelar, which just closes the
                // picker and keeps the previous choice.
                mAlertDialog.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mAlertDialog.show();
            }
        });

        btLogin = (RelativeLayout) view.findViewById(R.id.btn_login);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToken();
            }
        });

        agency = (EditText) view.findViewById(R.id.agency);
        account = (EditText) view.findViewById(R.id.account);
        password = (EditText) view.findViewById(R.id.password);
        if (model != null) {
            // The account field gets account and digit joined with no separator, e.g. account
            // 12345 and digit 6 show "123456", the same form openToken sends.
            agency.setText(model.agency.toString());
            account.setText(model.account.toString()+model.digit);
        }
    }

    public void openToken() {

        // An empty password does nothing: no progress dialog and no request.
        if (password.getText().length() > 0) {
            // Stored on the model so the password travels with it to TokenFragment.
            model.password = password.getText().toString();
            activity.showProgressDialog();

            SessionRequest session = new SessionRequest();

            session.setAgency(model.agency.toString());
            session.setAccount(model.account.toString()+model.digit);
            session.setName(model.name);
            // The owner sent is the model's type field; the picker's account_type is not read
            // here.
            session.setOwner(model.type);
            session.setPassword(model.password);

            ((MainActivity) getActivity()).auth.validatePasswordAsync(session, this);

        }
    }

    /**
     * Nothing to prepare before the login starts.
     */
    @Override
    public void beforeInitLogin() {

    }

    /**
     * Only closes the progress dialog; the key and token response are not used on this screen.
     */
    @Override
    public void onSuccess(Key key, AccessTokenResponse accessTokenResponse) {
        activity.hideProgressDialog();
    }

    @Override
    public void onPasswordSuccess() {
        activity.hideProgressDialog();
        TokenFragment frag = new TokenFragment();
        Bundle b = new Bundle();
        b.putSerializable(AuthenticateFragment.BUNDLE_ACCOUNT, model);
        frag.setArguments(b);
        activity.switchFragment(frag);
    }

    /**
     * A failure closes the progress dialog and shows the exception message under a fixed title.
     */
    @Override
    public void onFail(Exception e) {
        activity.hideProgressDialog();
        UITools.showError(getContext(), "Ocorreu um erro", e.getMessage());
    }
}

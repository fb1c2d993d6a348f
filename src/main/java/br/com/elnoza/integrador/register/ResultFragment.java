/*
 * Shows the agency, account and formatted CPF of the RegisterDocuments passed in the arguments,
 * and its button switches to the home screen.
 */
package br.com.elnoza.integrador.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FormatNumber;
import br.com.elnoza.integrador.utils.FragmentBase;

public class ResultFragment extends FragmentBase<MainActivity> {

    public static String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    TextView agency;
    TextView account;
    TextView cpf;

    RelativeLayout btnSave;

    RegisterDocuments model;

    View view;

    @Override
    public Screen getCode() {
        return Screen.REGISTER_RESULT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = View.inflate(activity, R.layout.fragment_register_result, null);
        // Expects a RegisterDocuments under BUNDLE_ACCOUNT, the same key ListDocumentsFragment
        // uses.
        model = (RegisterDocuments) getArguments().getSerializable(BUNDLE_ACCOUNT);
        bind();

        Analytics.trackScreen("Atualizacao_Cadastral", "Atualizacao_Cadastral_Finalizada");
        return view;
    }

    public void bind() {
        agency = (TextView) view.findViewById(R.id.agency);
        account = (TextView) view.findViewById(R.id.account);
        cpf = (TextView) view.findViewById(R.id.cpf);
        btnSave = (RelativeLayout) view.findViewById(R.id.btn_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Analytics.trackEvent("Atualizacao_Cadastral", "Atualizacao_Cadastral_Finalizada_Encerrar");
                    // Any failure while switching to HomeFragment is printed and swallowed,
                    // leaving this screen in place.
                    activity.switchFragment(new HomeFragment());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        agency.setText(model.agency.toString());
        // Only the account number is shown here, without the digit that the document list screen
        // adds.
        account.setText(model.account.toString());
        // Uses the pending entry at indexDoc, the same entry the document list screen showed.
        cpf.setText(FormatNumber.format(model.listPendent.get(model.indexDoc).cpf, "###.###.###-##"));
    }
}

/*
 * Shows a one-screen walkthrough with an OK button that finishes it and a checkbox. When the
 * activity is destroyed, the seen flag is stored only if the checkbox is checked.
 * haveAccessedSaque reads that flag back from a class-named preference file, defaulting to false.
 * Both the screen view and the opt-out are reported to analytics.
 */
package br.com.elnoza.integrador.walkthrough;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;

public class WalkthroughSaqueCadastroActivity extends ActivityBase {

    public static String FL_SAQUE_CADASTRO = "SAQUE_CADASTRO";

    private static String ACCESSED_SAQUE_CADASTRO = "ACCESSED_SAQUE_CADASTRO";

    private Button btOkEntendi;
    private CheckBox checkboxWalkSaqueCadastro;

    private boolean saque_cadastro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough_saque_programado_cadastro);
        IntegradorApplication.getInstance().setWalkthroughTrans(true);

        saque_cadastro = getIntent().getBooleanExtra(FL_SAQUE_CADASTRO, false);

        btOkEntendi = (Button) findViewById(R.id.btOkEntendi);
        checkboxWalkSaqueCadastro = (CheckBox) findViewById(R.id.checkboxWalkSaqueCadastro);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        btOkEntendi.setOnClickListener(onClickListener);

        // Reported on every creation, including recreation after rotation.
        Analytics.trackScreen("Saque_Programado", "Comece_por_aqui");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The checkbox is read at destruction, so leaving by OK or by back both honour it. When it
        // is unchecked nothing is written, and a flag saved earlier stays true.
        if (checkboxWalkSaqueCadastro.isChecked()){
            saveAccessedSaque(this);
        }
    }

    /**
     * Shares its name with WalkthroughSaqueActivity's method but uses a different file and key, so
     * the two flags are independent.
     */
    public static boolean haveAccessedSaque(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughSaqueCadastroActivity.class.toString(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ACCESSED_SAQUE_CADASTRO, false);
    }

    public static void saveAccessedSaque(Context context) {
        // The opt-out event is sent each time the flag is saved, that is, each time the activity
        // is destroyed with the box checked.
        Analytics.trackEvent("Saque_Programado", "Nao_Exibir_Novamente");
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(WalkthroughSaqueCadastroActivity.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ACCESSED_SAQUE_CADASTRO, true);
        editor.apply();
    }
}

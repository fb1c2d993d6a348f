/*
 * Hosts the token screens in one fragment container. onCreate looks up the profile whose
 * persistence id came in the intent and shows the token fragment for it, or the activation
 * fragment when none matches. switchFragment records the current FragmentBase. The up button and
 * the back key consult it to either close the activity, raising MySecurityKeyFragment's shared
 * flag, or let the fragment handle back and pop the stack.
 */
package br.com.elnoza.integrador.account.token;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.account.token.fragment.TokenAtivacaoFragment;
import br.com.elnoza.integrador.account.token.fragment.TokenFragment;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

public class TokenActivity extends ActivityBase {

    public static int REQUEST = 143;

    /**
     * Read by both the menu and back handlers; the first switchFragment call in onCreate sets it.
     */
    private FragmentBase fragmentBase;
    private GerenciadorConfig gerenciadorConfig;
    private Perfil perfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Botão menu voltar como ToolBar
        toolbar.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the toolbar hides the keyboard and then runs the same path
                // as the back key.
                br.com.elnoza.integrador.utils.Util.hideKeyboard (TokenActivity.this);
                TokenActivity.this.onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        this.gerenciadorConfig = GerenciadorConfig.current();

        // Fills perfil as a side effect; it stays null when no profile matches.
        getPerfil();

        if (perfil != null) {
            switchFragment(TokenFragment.newInstance(perfil));

        } else {
            switchFragment(TokenAtivacaoFragment.newInstance(gerenciadorConfig));

        }

    }

    private void getPerfil() {
        // The extra is keyed by the class's toString() and compared with each profile's id written
        // in decimal, e.g. id 42 matches "42"; a missing extra is null and matches none.
        String id = getIntent().getStringExtra(Perfil.class.toString());
        if(GerenciadorConfig.current() != null && GerenciadorConfig.current().getPerfis() != null) {
            for(Perfil p : GerenciadorConfig.current().getPerfis()){
                if(Long.toString(p.getIdPersistencia()).equals(id)){
                    this.perfil = p;
                    return;
                }
            }
        }
    }

    public void setFragmentBase(FragmentBase fragmentBase) {
        this.fragmentBase = fragmentBase;
    }

    /**
     * Records the fragment first so back handling sees it; restores the previous one if the
     * transaction throws and returns false on any failure.
     */
    public boolean switchFragment(FragmentBase fragment) {
        boolean result = false;
        FragmentBase previous = fragmentBase;

        try {
            setFragmentBase(fragment);
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The fragment's screen code names both the tag and the back-stack entry.
            fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getCode().toString());
            fragmentTransaction.addToBackStack(fragment.getCode().toString());
            fragmentTransaction.commit();
            // Runs the transaction now, so it is either in place or has thrown before result is
            // returned.
            fragmentManager.executePendingTransactions();
            result = true;
        } catch (Exception ex) {
            setFragmentBase(previous);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        //Fecha Teclado
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the current fragment's view before any item is handled.
        mgr.hideSoftInputFromWindow (fragmentBase.getView().getWindowToken(), 0);

        switch (item.getItemId()) {
            // Clique para qualquer modo
            case android.R.id.home:
                // On the two root screens up closes the activity; elsewhere the fragment's onBack
                // decides whether the stack pops. Unlike the back key, CONFIGURAR_PIN takes the
                // fragment path here.
                if (fragmentBase.getCode() == FragmentBase.Screen.TOKEN || fragmentBase.getCode() == FragmentBase.Screen.TOKEN_ATIVACAO) {
                    MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
                    finish();
                } else {
                    if (fragmentBase.onBack()) {
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity on these three screens; otherwise the default back handling
        // runs only when the fragment's onBack returns true.
        if (fragmentBase.getCode() == FragmentBase.Screen.TOKEN || fragmentBase.getCode() == FragmentBase.Screen.TOKEN_ATIVACAO || fragmentBase.getCode() == FragmentBase.Screen.CONFIGURAR_PIN) {
            MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
            finish();
        } else {
            if (fragmentBase.onBack()){
                super.onBackPressed();
            }
        }
    }
}

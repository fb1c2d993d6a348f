package br.com.elnoza.integrador.account.token;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.fragment.ConfigurePinFragment;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

/**
 * Cadastro do PIN de uma chave de segurança ativada de dentro do internet banking (WebFragment):
 * mostra o ConfigurePinFragment do perfil, que ao concluir avisa o pinCallback e fecha a tela.
 * O perfil e o callback são passados pelos campos estáticos antes de iniciar a activity.
 */
public class TokenAdvertisingActivity extends ActivityBase {

    public static Perfil perfil;
    public static PINCallback pinCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ConfigurePinFragment.newInstance(GerenciadorConfig.current(), perfil, false, pinCallback))
                .commit();
    }
}

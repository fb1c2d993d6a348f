/*
 * Shows the current OTP for the inherited perfil, computed by OTP.calculate, along with the
 * profile's serial number. The inherited timer hooks drive it: atualiza recomputes the code and
 * progresso fills the OTPTimer wedge. Profiles with a 2D-code configuration get a layout that adds
 * a second panel; mostrarMais swaps the OTP view and that panel, and back closes the panel first.
 * On first access a one-button popup is shown. mostrarAutorizador launches the scanning activity
 * with the device id and profile name.
 */
package br.com.elnoza.integrador.account.token.previous.dispositivos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.previous.TemporalActivity;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.exception.TokenException;

import java.lang.reflect.Field;

public class OTPActivity extends TemporalActivity {

    public static final String EXTRAS_PRIMEIRO_ACESSO = "primeiroAcesso";
    private static final String PREF_C2DMSG = "C2DMSG";

    private OTP otp;

    private boolean primeiroAcesso;

    private TextView otpField;
    private TextView refValue;
    private OTPTimer timerView;

    private FrameLayout otpviewer;
    private FrameLayout menumais;
    /**
     * True while the extra panel covers the OTP view; only mostrarMais changes it.
     */
    private boolean menuvisible = false;

    private TextView sncfg;

    private boolean hasCodigo2D = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        makeActionOverflowMenuShown();
        // Read once. It picks the layout and decides whether menumais and sncfg are looked up;
        // when false both stay null.
        hasCodigo2D = perfil.getConfiguracao().hasCodigo2D();

        if (hasCodigo2D) {
            setContentView(R.layout.token_otp_c2d);
        } else {
            setContentView(R.layout.token_otp);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Chave de Seguran\u00e7a");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Needs the launching Intent to carry extras: with none, getExtras() returns null and this
        // line throws. A missing key reads as false.
        primeiroAcesso = getIntent().getExtras().getBoolean(EXTRAS_PRIMEIRO_ACESSO);

        otpField = (TextView) findViewById(R.id.otp_field);
        refValue = (TextView) findViewById(R.id.otp_ref_value);
        timerView = (OTPTimer) findViewById(R.id.otp_progressbar);

        otpviewer = (FrameLayout) findViewById(R.id.otpviewer);
        if (hasCodigo2D) {
            menumais = (FrameLayout) findViewById(R.id.menumais);
            sncfg = (TextView) findViewById(R.id.sncfg);
        }

        otp = new OTP(perfil);

        // Fills the code field right away rather than waiting for a timer tick.
        atualiza();

        // The same serial string goes to refValue and, in the 2D-code layout, to sncfg.
        String numSerie = String.valueOf(perfil.getConfiguracao().getNumSerie());
        refValue.setText(numSerie);
        if (primeiroAcesso) {
            String title = getString(R.string.pinconfig_primeiro_sucesso);
            String message = getString(R.string.otp_primeiroacesso);
            String buttonText = getString(R.string.avancar);
            // A null final argument means no action is attached to the button.
            popupHelper.popup(title, message, buttonText, null);
        }
        if (hasCodigo2D) {
            sncfg.setText(numSerie);
        }
    }

    @Override
    public void onBackPressed() {
        // With the extra panel open, back toggles to the OTP view instead of leaving the activity.
        if (menuvisible) {
            mostrarMais();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionmenu, menu);

        // Each item title is wrapped in a span that paints its full length #666666 gray.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        return true;
    }

    private void makeActionOverflowMenuShown() {
        // devices with a hardware menu button don't show the action overflow menu
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean deslogarAoDormir() {
        return true;
    }

    @Override
    public void atualiza() {
        try {
            String novoOtp = otp.calculate();
            otpField.setText(novoOtp);
        } catch (TokenException e) {
            e.printStackTrace();

            // A window of zero or more is rethrown unchecked and ends the activity. A negative
            // window shows "ERRO", and the popup appears only when the field did not already show
            // "ERRO", so repeated ticks raise a single popup.
            if (e.getJanela() >= 0) {
                throw new RuntimeException(e);
            } else {
                if (!otpField.getText().toString().equals("ERRO")) {
                    popupHelper.erro(R.string.erro_data, null);
                }
                otpField.setText("ERRO");
            }
        }
    }

    @Override
    public void progresso(int progresso) {
        // Same 0–10000 scale as in AutorizadorActivity: 5000 becomes a half circle.
        timerView.setPorcentagem(progresso / 10000.0f);
    }

    //Controles de menu qr code e tela otp
    private void mostrarMais() {
        // Flipping first means the branch below shows the panel the flag now points to.
        menuvisible = !menuvisible;
        if (menuvisible) {
            otpviewer.setVisibility(View.INVISIBLE);
            menumais.setVisibility(View.VISIBLE);
        } else {
            otpviewer.setVisibility(View.VISIBLE);
            menumais.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public and non-final, so a subclass can substitute another scanning activity.
     */
    public Class<? extends Activity> getAutorizador() {
        return AutorizadorActivity.class;
    }

    private void mostrarAutorizador() {
        Class<?> objClass = getAutorizador();
        Intent i = new Intent(this, objClass);
        // ID_DISPOSITIVO and EXTRAS_PERFIL are inherited keys; the byte value 8 is passed as it
        // stands.
        i.putExtra(ID_DISPOSITIVO, (byte) 8);

        String nomePerfil = null;

        // The profile name is sent when perfil exists; otherwise the extra holds null.
        if (perfil != null) {
            nomePerfil = perfil != null ? perfil.getNome() : null;
        }

        i.putExtra(EXTRAS_PERFIL, nomePerfil);
        startActivityForResult(i, 0);
    }

}

/*
 * Shows the details of a scanned QR message and a code that is refreshed on a timer. init decodes
 * the scanned text from the intent into bytes, keeps a copy in ultimaMensagem, fills the title and
 * a label/value list from its lines and computes the first code with autorizador. DispositivoTimer
 * then calls atualiza to recompute and speak the code from the same bytes, and progresso to move
 * the bar. The static perfil and barcodeResult are shared with other screens and cleared in
 * onDestroy; success records whether init got far enough for the timer to run.
 */
package br.com.elnoza.integrador.account.token;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.account.token.previous.dispositivos.OTPTimer;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.android.barcode.BarcodeReaderCallback;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.commons.DispositivoTimer;
import br.com.quatelio.token.dispositivo.Autorizador;
import br.com.quatelio.token.dispositivo.OTP;

public class DigitalValidationResultActivity extends ActivityBase implements DispositivoTimer.Callback {

    private TextView tvTitle;
    private TextView tvInformacoes;
    private LinearLayout llOtp;
    private OTPTimer otpProgressbar;
    private TextView tvCode;

    private TextView tvFinalDigital;

    private String texts;
    private DispositivoTimer dispositivoTimer;
    private Autorizador autorizador;
    private OTP otp;
    /**
     * True only when init parsed the message; onResume restarts the timer only in that case.
     */
    private boolean success;


    // Variáveis utilizadas para trabalhar com QR.
    public static Perfil perfil;
    public static BarcodeReaderCallback.BarcodeResult barcodeResult;
    /**
     * Copy of the decoded message; every code, the first one and each refresh, is computed from
     * these bytes.
     */
    byte[] ultimaMensagem;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digital_validation_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.menu_security_key);
        }

        // Botão menu voltar como ToolBar
        toolbar.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the toolbar hides the keyboard and then runs the same path
                // as the back key.
                br.com.elnoza.integrador.utils.Util.hideKeyboard (DigitalValidationResultActivity.this);
                DigitalValidationResultActivity.this.onBackPressed();
            }
        });

        tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvInformacoes = (TextView)findViewById(R.id.tvInformacoes);
        llOtp = (LinearLayout)findViewById(R.id.llOtp);
        otpProgressbar = (OTPTimer)findViewById(R.id.activity_digital_validation_otp_progressbar);
        tvCode = (TextView)findViewById(R.id.tvCode);

        tvFinalDigital = (TextView)findViewById(R.id.tvFinalDigital);

        // Taken from the profile currently in use before init runs, because init builds
        // autorizador and OTP from it.
        perfil = GerenciadorConfig.current().getPerfilEmUso();

        init();

        Analytics.trackScreen("Token", "Assinatura_Eletronica");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Atualiza OTP quando a tela voltar.
        if(success){
            // Restarts the timer and refreshes the code on each return to the screen, but only
            // after a successful init.
            dispositivoTimer.start();
            atualiza();
        }
    }

    private void init(){
        try {

            // The %s is filled in from the app_name_id string for four known values; any other
            // value leaves the literal %s in the text.
            String textFinal = "Digite este código no %s Internet Banking \n para validar a transação";

            if (getString(R.string.app_name_id).equals("Varejo")) {
                textFinal = String.format(textFinal, "Bradesco");
            }else if(getString(R.string.app_name_id).equals("Prime")){
                textFinal = String.format(textFinal, "Bradesco Prime");
            }else if(getString(R.string.app_name_id).equals("Exclusive")){
                textFinal = String.format(textFinal, "Bradesco Exclusive");
            }else if(getString(R.string.app_name_id).equals("Private")){
                textFinal = String.format(textFinal, "Private");
            }

            tvFinalDigital.setText(textFinal);

            autorizador = new Autorizador(perfil);
            dispositivoTimer = new DispositivoTimer(this);
            this.otp = new OTP(perfil);

            if (this.getIntent().getExtras() != null) {

                this.texts = this.getIntent().getStringExtra("barcoderesult");

            }

            // When decoding yields null, the title shows the invalid-device text, the details show
            // "---" and the code row is hidden; success stays false, so onResume never starts the
            // timer.
            byte[] msg = autorizador.decodificaBase64(texts);

            if (msg == null) {
                tvTitle.setText(R.string.c2d_dispositivo_invalido);
                tvInformacoes.setText("---");
                llOtp.setVisibility(View.GONE);
                this.success = false;
                return;
            }

            ultimaMensagem = new byte[msg.length];
            System.arraycopy(msg, 0, ultimaMensagem, 0, ultimaMensagem.length);

            // The bytes are read as ISO-8859-1 and split into lines on LF or CRLF; the first line
            // becomes the title.
            String mensagem = new String(ultimaMensagem, "ISO8859_1");
            String[] lines = mensagem.split("\\r?\\n");

            String line;
            String[] itemSplit;
            String strInformacoes = "";
            this.tvTitle.setText(lines[0]);

            // Each line from the second on that contains a colon becomes an escaped label and a
            // bold value, split at the first ": ". For example, "Valor: 10,00" yields
            // "Valor<br><b>10,00</b><br><br>", while "A:B" has no ": " and yields "A:B" with an
            // empty bold value; lines without a colon are dropped.
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].contains(":")) {
                    line = lines[i];
                    itemSplit = line.toString().split(": ", 2);
                    strInformacoes += TextUtils.htmlEncode(itemSplit[0].toString()) + "<br><b>" + TextUtils.htmlEncode(itemSplit.length > 1 ? itemSplit[1].toString() : "") + "</b><br><br>";
                }
            }
            this.tvInformacoes.setText(Html.fromHtml(strInformacoes));
            // Computes the first code from the copied bytes.
            this.tvCode.setText(autorizador.autoriza(ultimaMensagem));

            // Voz para OTP
            Util.speak(this.tvCode.getText().toString());

        } catch (Exception ex) {
            // Any exception while parsing shows the invalid-device state, like a null message.
            ex.printStackTrace();
            tvTitle.setText(R.string.c2d_dispositivo_invalido);
            tvInformacoes.setText("---");
            llOtp.setVisibility(View.GONE);
            this.success = false;
            return;
        }

        // Reached only when parsing succeeded: refreshes the code once, starts the timer that
        // keeps calling atualiza and progresso, then sets success.
        this.atualiza();
        dispositivoTimer.start();
        this.success = true;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raises the shared flag and clears both static fields, so this scan's result and profile
        // do not outlive the screen.
        MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
        barcodeResult = null;
        perfil = null;
        dispositivoTimer.stop();
    }

    @Override
    public void atualiza() {
        try {
            // Called by DispositivoTimer; any failure while computing the code closes the screen.
            this.tvCode.setText(autorizador.autoriza(ultimaMensagem));
            // Voz para OTP
            Util.speak(this.tvCode.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    public void progresso(int progress) {
        // Scales the timer's progress to a fraction for the bar, e.g. 2500 gives 0.25.
        otpProgressbar.setPorcentagem((float)progress / 10000);
    }

    @Override
    public Perfil getPerfil() {
        // Supplies the static perfil to the timer callback.
        return perfil;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Clique para qualquer modo
            case android.R.id.home:
                // The up button closes this screen directly and skips onBackPressed, but onDestroy
                // still raises the shared flag.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

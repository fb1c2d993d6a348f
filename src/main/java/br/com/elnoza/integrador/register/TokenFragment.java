/*
 * Shows a one-time code generated from a stored security profile, lets the user copy it into the
 * key field, then authenticates with the account data from the arguments and uploads the pending
 * document images one request at a time. onCreateView binds the views and calls startToken, which
 * leads to pedeDispositivo: with a PIN session the code is generated at once, otherwise one
 * profile goes to the PIN dialog and several go to a selection dialog. The DispositivoTimer is
 * built with this fragment as its callback, and perfilAtual, dispositivo and dispositivoRunning
 * are the state these paths share. After login succeeds, openSelectDocument sets model.indexDoc
 * and nextStep either lists documents or chains send calls until the result screen opens.
 */
package br.com.elnoza.integrador.register;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.dispositivos.OTPTimer;
import br.com.elnoza.integrador.account.token.previous.login.PINLoginDialog;
import br.com.elnoza.integrador.register.model.Document;
import br.com.elnoza.integrador.register.model.Pendente;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.register.model.RegisterDocumentsPendente;
import br.com.elnoza.integrador.register.service.RegisterService;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FormatNumber;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.UITools;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.kit.LoginCallback;
import br.com.elnoza.kit.accesscontrol.model.SessionRequest;
import br.com.elnoza.kit.oauth.model.AccessTokenResponse;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.commons.DispositivoTimer;
import br.com.quatelio.token.dados.TokensHabilitados;
import br.com.quatelio.token.dispositivo.Dispositivo;
import br.com.quatelio.token.dispositivo.OTP;
import br.com.quatelio.token.exception.TokenException;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TokenFragment extends FragmentBase<MainActivity> implements PINCallback, DispositivoTimer.Callback, LoginCallback {

    /**
     * Message codes for autoPreencherHandler: GONE hides the autofill panel and the open-key
     * button, VISIBLE runs pedeDispositivo again.
     */
    private static final int AUTO_PREENCHER_GONE = 0;
    private static final int AUTO_PREENCHER_VISIBLE = 1;

    /**
     * When true, pedeDispositivo does not open the selection dialog for several profiles.
     */
    private boolean tokenBidigitacao = false;

    /**
     * Set true once the timer starts; with a single profile, pedeDispositivo then only shows the
     * panel again instead of asking for the PIN.
     */
    private boolean dispositivoRunning;
    Handler autoPreencherHandler;

    LinearLayout autoPreencherMain;
    LinearLayout autoPreencherAbrirChave;
    LinearLayout autoPreencherMainToken;
    TextView autoPreencherTokenLabel;
    TextView perfilRefField;
    TextView keyRefField;
    private OTPTimer timerView;
    EditText keySecurity;
    RelativeLayout btnLogin;
    private Dispositivo dispositivo;
    private Perfil perfilAtual;
    private DispositivoTimer dispositivoTimer;
    private GerenciadorConfig manager;
    View view;
    LinearLayout llTrocarChave;
    RegisterDocuments model;
    Document doc;
    private boolean usedFingerprint;
    /**
     * Guards atualiza while it rebuilds the device after a failure, so a second failure returns
     * instead of rebuilding again without end.
     */
    private boolean recriandoDispositivo;

    public static String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";
    public static String BUNDLE_DOCUMENT = "BUNDLE_DOCUMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the changing code is on screen.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Analytics.trackScreen("Atualizacao_Cadastral", "Dispositivo_de_Seguranca");
        // Both arguments are read without a null check on getArguments(); model is needed by the
        // login and document steps, while a null doc makes nextStep list documents instead of
        // uploading.
        model = (RegisterDocuments) getArguments().getSerializable(BUNDLE_ACCOUNT);
        doc = (Document) getArguments().getSerializable(BUNDLE_DOCUMENT);

        // Bound to the main looper, so view changes sent as messages run on the UI thread
        // whichever thread sends them.
        autoPreencherHandler = new Handler(activity.getApplicationContext().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case AUTO_PREENCHER_GONE:
                        autoPreencherMain.setVisibility(View.GONE);
                        autoPreencherAbrirChave.setVisibility(View.GONE);
                        break;
                    case AUTO_PREENCHER_VISIBLE:
                        pedeDispositivo();
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bind must run before startToken because pedeDispositivo uses the bound views and the
        // timer created in bind.
        view = View.inflate(activity, R.layout.fragment_register_token, null);
        bind();
        startToken();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Stopping the timer ends updates into views being destroyed; clearing dispositivoRunning
        // makes the next pedeDispositivo start from scratch.
        if (this.dispositivoTimer != null)
            this.dispositivoTimer.stop();
        this.dispositivoRunning = false;
        super.onDestroyView();
    }

    public void bind() {
        llTrocarChave = view.findViewById(R.id.llTrocarChave);
        autoPreencherMain = view.findViewById(R.id.acessoconta_autopreencher_main);
        autoPreencherAbrirChave = view.findViewById(R.id.acesso_conta_abrir_chave);
        autoPreencherMainToken = view.findViewById(R.id.acessoconta_autopreencher_main_token);
        autoPreencherTokenLabel = view.findViewById(R.id.autopreencher_field);
        perfilRefField = view.findViewById(R.id.acessoconta_otp_ref);
        keyRefField = view.findViewById(R.id.tvReferenciaChave);
        timerView = view.findViewById(R.id.otp_progressbar);
        dispositivoTimer = new DispositivoTimer(this);
        btnLogin = view.findViewById(R.id.btn_login);
        keySecurity = view.findViewById(R.id.key_security);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginBradescoKit();
            }
        });

        autoPreencherMainToken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the code currently shown in the autofill label into the key field.
                keySecurity.setText(autoPreencherTokenLabel.getText());
            }
        });

        // the key switch is only offered when more than one profile exists
        int visibility = 0;
        // A missing configuration or profile list hides the switch as well.
        if(GerenciadorConfig.current() != null && GerenciadorConfig.current().getPerfis() != null){
            visibility = (GerenciadorConfig.current().getPerfis().length > 1 ? View.VISIBLE : View.GONE);
        }else{
            visibility = View.GONE;
        }
        llTrocarChave.setVisibility(visibility);
        llTrocarChave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedeDispositivo();
            }
        });

        autoPreencherAbrirChave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedeDispositivo();
            }
        });
    }

    @Override
    public Screen getCode() {
        return Screen.REGISTER_TOKEN;
    }

    public void startToken() {
        if (this.activity != null) {
            // The manager is read once; if it is still null, pedeDispositivo shows bdTokenError.
            if (this.manager == null)
                this.manager = GerenciadorConfig.current();
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pedeDispositivo();
                }
            });
        }

    }

    @SuppressWarnings("deprecation")
    private void pedeDispositivo() {
        if (this.manager != null) {
            // Only profiles with a PIN count; a null or empty list shows a toast and hides the
            // panel.
            Perfil[] perfis = this.manager.getPerfisComPIN();
            if (perfis != null && perfis.length != 0) {
                // In a PIN session the code is built for perfilAtual without asking for the PIN
                // again.
                if (IntegradorApplication.getInstance().isPinSession()) {
                    this.dispositivo = new OTP(this.perfilAtual);
                    atualizaPerfilLabels();
                    atualiza();
                    this.dispositivoTimer.start();
                    dispositivoRunning = true;
                    autoPreencherMain.setVisibility(View.VISIBLE);
                } else {
                    // A single profile is chosen automatically and asked for its PIN only when the
                    // device is not already running.
                    if (perfis.length == 1) {
                        if (!dispositivoRunning) {
                            this.perfilAtual = perfis[0];
                            pedePIN();
                        } else {
                            autoPreencherMain.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!tokenBidigitacao)
                            showSecurityKeySelectionDialog(perfis);
                    }
                }
            } else {
                Toast.makeText(activity.getApplicationContext(), "Nenhuma chave cadastrada", Toast.LENGTH_LONG).show();
                autoPreencherMain.setVisibility(View.GONE);
            }
        } else {
            bdTokenError();
        }
    }

    @Override
    public void atualiza() {
        // Reading the tokens first makes a broken configuration throw before the label is written.
        // On any exception the panel is hidden and the OTP is rebuilt once; if the rebuilt device
        // also fails, the nested atualiza finds recriandoDispositivo set and returns, and the
        // finally block clears the flag for the next failure.
        Perfil perfil = this.perfilAtual;
        try {
            perfil.getConfiguracao().getTokens();
            this.autoPreencherTokenLabel.setText(this.dispositivo.atualiza());
        } catch (Exception e) {
            autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_GONE);
            if (recriandoDispositivo)
                return;
            recriandoDispositivo = true;
            try {
                this.dispositivo = new OTP(this.perfilAtual);
                atualizaPerfilLabels();
                atualiza();
                this.dispositivoTimer.start();
                this.dispositivoRunning = true;
                atualiza();
            } finally {
                recriandoDispositivo = false;
            }
        }
    }

    @Override
    public void progresso(int valor) {
        // Scales the value by 10000 into a fraction, so a valor of 5000 sets 0.5f.
        this.timerView.setPorcentagem(((float) valor / 10000.0f));
    }

    @Override
    public Perfil getPerfil() {
        return this.perfilAtual;
    }

    protected void atualizaPerfilLabels() {
        if (this.perfilAtual != null && this.perfilRefField != null) {
            // The full serial is shown in one label and the digits from index six on in the other,
            // so 1234567890 gives "7890"; a serial of fewer than six digits makes substring throw.
            long ref = this.perfilAtual.getConfiguracao().getNumSerie();
            this.perfilRefField.setText("Ref. " + Long.toString(ref));
            String keyRefFieldMin = Long.toString(ref).substring(6, Long.toString(ref).length());
            this.keyRefField.setText("Chave de Seguran\u00e7a (Ref.: " + keyRefFieldMin + ")");
        }
    }

    private void pedePIN() {
        // The panel stays hidden until the session or the PIN dialog yields a code.
        usedFingerprint = false;
        autoPreencherHandler.sendEmptyMessage(AUTO_PREENCHER_GONE);
        if (IntegradorApplication.getInstance().isPinSession()) {
            this.dispositivo = new OTP(this.perfilAtual);
            atualizaPerfilLabels();
            atualiza();
            this.dispositivoTimer.start();
            dispositivoRunning = true;
            autoPreencherMain.setVisibility(View.VISIBLE);
        } else {
            // This fragment is passed as the callback, so the dialog's outcome returns through the
            // overridden login methods below.
            new PINLoginDialog(activity, this.perfilAtual, this).init();
        }
    }

    private void fechaDispositivo(boolean showToken) {
        // Dropping the device and clearing dispositivoRunning makes the next pedeDispositivo ask
        // for a PIN again; showToken brings back the open-key button for a retry.
        this.dispositivoTimer.stop();
        this.dispositivo = null;
        this.dispositivoRunning = false;
        if (showToken)
            this.autoPreencherAbrirChave.setVisibility(View.VISIBLE);
        Util.hideKeyboard(activity);
    }

    @Override
    public void loginSucesso(Perfil perfil) {
        // Tokens come from perfilAtual, not from the perfil argument; only a temporal
        // configuration creates a new OTP, while the timer and panel start in every case.
        TokensHabilitados tokens = this.perfilAtual.getConfiguracao().getTokens();
        if (tokens.temporal()) {
            this.dispositivo = new OTP(this.perfilAtual);
            atualizaPerfilLabels();
            atualiza();
        }

        this.dispositivoTimer.start();
        dispositivoRunning = true;
        autoPreencherMain.setVisibility(View.VISIBLE);

        // The fingerprint offer is delegated to the static helpers of the account token
        // TokenFragment with the profile that just logged in.
        br.com.elnoza.integrador.account.token.fragment.TokenFragment.showOfferFingerPrint(activity, perfil,
                br.com.elnoza.integrador.account.token.fragment.TokenFragment.getHandler(activity, perfil));
    }

    @Override
    public void loginCancelado(Perfil perfil) {
        fechaDispositivo(true);
    }

    @Override
    public void loginEstouro(Perfil perfil) {
        // The device state is left as is; the open-key button is shown so the user can try again.
        this.autoPreencherAbrirChave.setVisibility(View.VISIBLE);
        UITools.showError(getContext(), "Ocorreu um erro", getString(R.string.register_chave_invalida));
    }

    @Override
    public void pinSetado(Perfil perfil) {

        try {
            // Computes a single code straight into the key field, apart from the timer-driven
            // label.
            OTP otp = new OTP(perfil);

            // Fills the key field directly with the calculated code. A TokenException clears the
            // field and shows an error.
            String novoOTP = otp.calculate();

            keySecurity.setText(novoOTP);
        } catch (TokenException e) {
            e.printStackTrace();
            keySecurity.setText("");
            UITools.showError(getContext(), "Ocorreu um erro", e.getMessage());
        }
    }

    private void showSecurityKeySelectionDialog(final Perfil[] perfis) {
        autoPreencherAbrirChave.setVisibility(View.GONE);
        // Names keep the order of perfis, so a clicked index maps to the same profile.
        String[] nomes = new String[perfis.length];
        for (int i = 0; i < perfis.length; i++) {
            nomes[i] = perfis[i].getNome();
        }
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setItems(nomes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is fetched again and indexed by which, relying on getPerfisComPIN
                // returning profiles in the same order as when the dialog was built.
                Perfil[] perfis = TokenFragment.this.manager.getPerfisComPIN();
                TokenFragment.this.perfilAtual = perfis[which];
                pedePIN();
                dialog.dismiss();
            }
        });
        customAlertDialog.setTitle(getString(R.string.acesso_conta_perfil_list));
        customAlertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both the Cancel button and dismissing the dialog end in cancelDialog, leaving
                // the open-key button to reopen it.
                cancelDialog();
            }
        });
        customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                cancelDialog();
            }
        });
        customAlertDialog.show();
    }


    private void cancelDialog() {
        autoPreencherMain.setVisibility(View.GONE);
        autoPreencherAbrirChave.setVisibility(View.VISIBLE);
    }

    protected void bdTokenError() {
        new PopupHelper(activity).erro(R.string.erro_bd_token_nova_nao_criada, null);
    }

    private void loginBradescoKit() {
        activity.showProgressDialog();
        SessionRequest session = new SessionRequest();
        // The account field joins the account number and its digit as text, so account 12345 with
        // digit 6 becomes "123456".
        session.setAgency(model.agency.toString());
        session.setAccount(model.account.toString() + model.digit);
        session.setName(model.name);
        session.setOwner(model.type);
        session.setPassword(model.password);
        Log.d(TAG, model.name + "|" + model.agency.toString() + "|" + model.account.toString() + model.digit + "|" + model.type);

        ((MainActivity)getActivity())
                .auth.authenticateUserAsync(session, keySecurity.getText().toString(), this);

    }

    @Override
    public void beforeInitLogin() {

    }

    @Override
    public void onSuccess(Key key, AccessTokenResponse accessTokenResponse) {
        // The key and token response are not read here; success only closes the progress dialog
        // and moves to document selection.
        activity.hideProgressDialog();
        openSelectDocument();
    }

    @Override
    public void onPasswordSuccess() {

    }

    @Override
    public void onFail(Exception e) {
        activity.hideProgressDialog();
        UITools.showError(getContext(), "Ocorreu um erro", e.getMessage() );
    }

    public void openSelectDocument() {
        // This local list shadows the doc field; it holds the formatted CPF of each pending entry
        // that has at least one item with resultGCC of 1 or less, so an entry with results [2, 0]
        // is listed and one with [3] is not.
        ArrayList<String> doc = new ArrayList<>();
        for (Pendente p : model.listPendent) {
            boolean showCpf = false;
            for (RegisterDocumentsPendente registerDocumentsPendente : p.pendent) {
                if (registerDocumentsPendente.resultGCC <= 1) {
                    showCpf = true;
                }
            }
            if (showCpf) {
                doc.add(FormatNumber.format(p.cpf, "###.###.###-##"));
            }
        }

        // With more than one CPF the user picks one and indexDoc takes its position in this
        // filtered list; with zero or one, indexDoc is 0 and the flow continues at once.
        if (doc.size() > 1) {
            model.indexDoc = 0;
            DialogRadioRegister dialog = new DialogRadioRegister();
            dialog.setList(getContext(), doc, new DialogRadioRegister.DialogRadioRegisterListerner() {
                @Override
                public void confirm(int position) {
                    model.indexDoc = position;
                    nextStep();
                }
            });
            dialog.show(getFragmentManager(), "");
            Analytics.trackEvent("Atualizacao_Cadastral", "Pop_Up_CPF_Correspondente_ao_Titular");
        } else {
            model.indexDoc = 0;
            nextStep();
        }
    }

    public void nextStep(){
        // Without a document from the arguments the user goes to ListDocumentsFragment; otherwise
        // the upload chain starts at index 0 under a progress dialog that send closes.
        if(doc == null) {
            listDocuments();
        }else{
            activity.showProgressDialog();
            send(0);
        }
    }
    public void listDocuments(){
        ListDocumentsFragment frag = new ListDocumentsFragment();
        Bundle b = new Bundle();
        b.putSerializable(ListDocumentsFragment.BUNDLE_ACCOUNT, model);
        frag.setArguments(b);
        activity.switchFragment(frag);
    }

    // a back picture follows when the next pending item has the same type
    private boolean hasBackPicture(int indexDocuments){
        // With pending types [3, 3, 5], index 0 gives true, index 1 compares 3 with 5 and gives
        // false, and index 2 fails the size check and gives false.
        return doc.getPendencias().size() <= indexDocuments+1 ?
                false :
                doc.getPendencias().get(indexDocuments).intValue() == doc.getPendencias().get(indexDocuments+1).intValue() ?
                        true : false;

    }

    /**
     * Uploads one pending item per call, and its back picture too when present. Each successful result starts
     * the next call until the last index is reached. With pending types [3, 3, 5], send(0) uploads
     * images 0 and 1, and send(2) uploads image 2 and then opens the result screen. getImagens()
     * must be index-aligned with getPendencias().
     */
    public void send(int indexDocuments){
        Log.d(TAG, "indice= " + indexDocuments );

        // The clone is cut down to a single pending type and its one or two images, so each
        // request carries one item.
        Document cloneDocument = doc.cloneDocument();

        List pendencias = Collections.singletonList(doc.getPendencias().get(indexDocuments));
        cloneDocument.setPendencias(pendencias);
        cloneDocument.setImagens(new ArrayList<>());
        cloneDocument.getImagens().add(doc.getImagens().get(indexDocuments));
        if(hasBackPicture(indexDocuments)){
            cloneDocument.getImagens().add(doc.getImagens().get(indexDocuments+1));
            // The index moves past the back picture so that contDocs is the last index this
            // request covers.
            indexDocuments++;
        }

        final int contDocs = indexDocuments;
        new RegisterService().sendPhoto(cloneDocument, new RegisterService.RegisterServiceListerner() {
            @Override
            public void onResult(boolean error, String json) {
                // Runs when the upload request reports its result; only that result moves the
                // chain to the next index.
                Log.d(TAG, "error " + error + ", indice= " + contDocs + ", documents "+ doc.getPendencias().size());

                // An error stops the chain at this index; later items are not sent and the user
                // sees an error.
                if (error) {
                    activity.hideProgressDialog();
                    UITools.showError(getContext(), "Ocorreu um erro", "N\u00e3o foi poss\u00edvel enviar o documento.");
                    return;
                }

                // The result screen opens only once the last index is covered; otherwise the next
                // call starts right after the covered item.
                if(contDocs == doc.getPendencias().size() -1){
                    activity.hideProgressDialog();
                    ResultFragment frag = new ResultFragment();
                    Bundle b = new Bundle();
                    b.putSerializable(ListDocumentsFragment.BUNDLE_ACCOUNT, model);
                    frag.setArguments(b);
                    activity.switchFragment(frag);
                }else{
                    send(contDocs+1);
                }
            }
        });

    }
}

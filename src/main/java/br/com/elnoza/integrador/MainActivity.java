/*
 * Hosts the app's screens in one container: drawer menu choices, launch intents and results from
 * the account activities all end in switchFragment, which puts one FragmentBase into the fragment
 * container and records it in fragmentBase. That field is shared state: the broker receiver and
 * getMessage act only while it is the home screen, and onBackPressed hands back presses to it.
 * onResume reads barcode and screen-opening extras from the current intent, so onNewIntent stores
 * each new intent with setIntent, and Android calls onResume after it. Saved accounts, loaded
 * through AccountDAO, decide whether the new-account activity or the account list opens, and
 * updateView fills the drawer header from the last used account.
 */
package br.com.elnoza.integrador;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeGerenciadorTermos;
import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeHomeFragment;
import br.com.elnoza.integrador.account.activity.AccountEditActivity;
import br.com.elnoza.integrador.account.activity.AccountNewActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.easyphone.EasyPhoneFragment;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.mobileservices.MobileServicesFragment;
import br.com.elnoza.integrador.nfc.ScheduledWithDrawalEditFragment;
import br.com.elnoza.integrador.nfc.ScheduledWithDrawalListFragment;
import br.com.elnoza.integrador.phone.UsefulPhonesFragment;
import br.com.elnoza.integrador.recharge.RechargeFragment;
import br.com.elnoza.integrador.register.UpdateRegister;
import br.com.elnoza.integrador.service.RegistrationIntentService;
import br.com.elnoza.integrador.service.fragment.ServiceNetworkFragment;
import br.com.elnoza.integrador.settings.AppSettings;
import br.com.elnoza.integrador.settings.fragment.SettingsFragment;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.CustomTypefaceSpan;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.NotificationSettings;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.utils.broker.ObtemMensagemMarketingTask;
import br.com.elnoza.integrador.utils.broker.RegistraMarketingTask;
import br.com.elnoza.integrador.utils.broker.util.BrokerBase;
import br.com.elnoza.integrador.walkthrough.WalkthroughSaqueCadastroActivity;
import br.com.elnoza.kit.task.AuthenticationTask;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

import com.elnoza.ciandt.gms.samples.vision.face.task.DetectBarcodeError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

/**
 * Implements the navigation listener so that taps on drawer items arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends ActivityBase implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code that openIndexes passes to requestPermissions. onRequestPermissionsResult
     * matches it so it can call openIndexes again once the phone-state permission is granted.
     */
    public static final int PERMISSIONS_REQUEST_INDEXES = 69;
    private static String TAG = "MAIN_ACTIVITY";
    private ActionBarDrawerToggle actionBarDrawerToggle;
    /**
     * Built in onCreate before initDrawerMenu, because updateView, reached from initDrawerMenu,
     * already queries accounts through its connection source. onNavigationItemSelected and
     * onActivityResult use it the same way.
     */
    private DatabaseHelper dh;
    /**
     * NfcAdapter.getDefaultAdapter returns null on a device without NFC. onResume shows the
     * withdrawal item only when this is non-null.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Refreshed by updateView and onActivityResult. Null means the query threw. The header click
     * treats null and an empty list alike and opens the new-account screen.
     */
    List<Account> accountList = null;
    public AuthenticationTask auth = new AuthenticationTask();
    DrawerLayout drawer;
    ImageView ivProfile;
    /**
     * The fragment most recently accepted by switchFragment, or set through setFragmentBase.
     * Nothing else in this class writes it, so back presses and the broker receiver always see the
     * last screen switched to.
     */
    FragmentBase fragmentBase;
    private Toolbar toolbar;
    /**
     * Whole seconds left in the three-second window for a second back press. Zero means no window
     * is open. A tick with 2000 ms left stores 2000 / 1000 = 2.
     */
    long countTimeBack = 0;
    TextView tvName, tvAccount;
    View view;
    private boolean backshow = false;
    private boolean backSaque = false;
    private boolean backEncerrar = false;
    NavigationView navigationView;
    public boolean checkDeclineRegister = false;
    /**
     * Within this class, only onNavigationItemSelected writes this flag: true for the home item,
     * and false just before the registration-update flow starts.
     */
    public boolean verifyRegisterInHomeFragment = true;

    /**
     * Fires when the registration service broadcasts. It starts the marketing registration task
     * and then unregisters itself, so it acts only once for this activity instance.
     */
    BroadcastReceiver broadcastReceiverRegisterDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // MainActivity.this is needed here because inside the anonymous receiver, plain this
            // is the receiver itself.
            new RegistraMarketingTask(MainActivity.this).execute();
            unregisterReceiver(broadcastReceiverRegisterDevice);

        }
    };

    /**
     * Reacts to broker broadcasts only while no screen is set yet or the home screen is current.
     * On any other screen the message is ignored.
     */
    BroadcastReceiver broadcastReceiverVerifyBroker = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragmentBase == null || fragmentBase.getCode() == FragmentBase.Screen.HOME) {

                String mensagem = intent.getStringExtra(NotificationSettings.PARAM_MENSAGEM);
                // Null or whitespace-only text does nothing. Text longer than 50 characters that
                // contains "..." goes to getMessage, which fetches again. Other long text is shown
                // as received. Non-blank text of 50 characters or fewer only clears the stored
                // parameter. Example: a 60-character text ending in "..." takes the getMessage
                // branch, which also needs a non-null fragmentBase.
                if (!Strings.isNullOrWhite(mensagem) && mensagem.length() > 50) {
                    if (mensagem.contains("...")) {
                        getMessage();
                    } else {
                        new ObtemMensagemMarketingTask(MainActivity.this).exibeMensagem(mensagem);
                    }
                } else if (!Strings.isNullOrWhite(mensagem) && mensagem.length() <= 50) {
                    new ObtemMensagemMarketingTask(MainActivity.this).removeParam(false);
                }

            }
        }
    };

    /**
     * Steps run in order: the layout is set before any findViewById, dh is created before
     * initDrawerMenu, and the drawer is found before the first switchFragment, because
     * switchFragment closes it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        dh = new DatabaseHelper(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // A local toggle ties the drawer to the toolbar icon. setActionBarMenu later replaces it
        // with a new toggle kept in the actionBarDrawerToggle field.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        // A tap on the drawer layout hides the soft keyboard.
        drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "");
                closeKeyboard();
            }
        });
        toggle.syncState();
        setDefaultToolbarClick();

        // Cancels the video-service notification each time this activity is created.
        Util.cancelNotification(IntegradorApplication.getContext(), Constants.NOTIFICATION_ID_VIDEO_ATENDIMENTO);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        initDrawerMenu();

        // On a fresh start, Home is added without a back-stack entry, so the stack begins empty
        // and back on Home reaches the double-press exit. After recreation, fragmentBase is null
        // again, so Home goes in with replace and one back-stack entry.
        switchFragment(new HomeFragment(), savedInstanceState == null);
        // A "fragment" extra equal to "accountFragment" shows the account list over Home. onResume
        // runs the same check, but switchFragment skips a fragment whose code matches the current
        // one, so the repeat has no effect while that screen is current.
        if (getIntent().hasExtra("fragment") && getIntent().getStringExtra("fragment").equals("accountFragment")){
            switchFragment(new AccountFragment());
        }

        // Offline shows the internet dialog. Online with acceptable quality starts the
        // registration service, but only if Play services are usable. Online with poor quality
        // shows the connection dialog. When the service is not started, the registration receiver
        // is left for onDestroy to remove.
        if (!Util.isOnline(this)) {
            Util.showDialogCustom(this, null, getString(R.string.home_erro_internet_mensagem));
        } else if (Util.checksConnectionQuality(getBaseContext())) {
            if (checkPlayServices()) {
                startService(new Intent(this, RegistrationIntentService.class));
            }
        } else {
            Util.showDialogCustom(this, getString(R.string.titleConexao), getString(R.string.textConexao));
        }

        // The registration receiver unregisters itself once it has fired; onDestroy unregisters it
        // if it has not fired, and always unregisters the broker receiver.
        try {
            this.registerReceiver(broadcastReceiverRegisterDevice, new IntentFilter(RegistrationIntentService.BROADCAST_REGISTER));
            this.registerReceiver(broadcastReceiverVerifyBroker, new IntentFilter(BrokerBase.BROADCAST_BROKER));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppSettings.initNotification(this);
    }

    /**
     * Restores the default toolbar tap, which opens the drawer and hides the keyboard. It is
     * public so a screen that set its own toolbar click can put this one back.
     */
    public void setDefaultToolbarClick() {

        //define click na toolbar por padrão para abrir o drawer
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.LEFT);
                closeKeyboard();
            }
        });

    }

    /**
     * Removes only the two keys that start the barcode handling in onResume, so the same alert or
     * redirect is not repeated on the next resume. BARCODE_KEY and the filter extra stay on the
     * intent.
     */
    private void cleanExtras() {
        getIntent().removeExtra("BARCODE_ACTION");
        getIntent().removeExtra("ERROR_KEY");
    }

    /**
     * setIntent must come first so that onResume, which runs after this, reads the new extras
     * rather than the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null) {
            // GO_HOME switches to Home and then empties the whole back stack, so back from there
            // takes the double-press exit path.
            if (intent.hasExtra("GO_HOME")) {
                switchFragment(new HomeFragment());
                clear();
            }
        }
    }

    /**
     * Each unregister has its own try block. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, and the registration receiver may already have
     * removed itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiverVerifyBroker);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(broadcastReceiverRegisterDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only on the home screen and while online. If default preferences hold the key named by
     * the google_token string, it asks the registration task for the message service directly.
     * Otherwise it runs the full registration task first.
     */
    public void getMessage() {
        if (fragmentBase != null && fragmentBase.getCode() == FragmentBase.Screen.HOME) {
            if (Util.isOnline(IntegradorApplication.getContext())) {

                if (PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext()).contains(IntegradorApplication.getContext().getString(R.string.google_token))) {
                    new RegistraMarketingTask(this).getMensagemService();
                } else {
                    new RegistraMarketingTask(this).execute();
                }

            }
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * services dialog with the request code from the app settings. Any other error is logged.
     * Every non-success case returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, IntegradorApplication.getSettings().getPlayServicesResolutionRequest())
                        .show();
            } else {
                Log.i(MainActivity.class.toString().toUpperCase(), "Dispositivo não suporta Push Notification.");
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * The header is inflated with attachToRoot false and then added with addHeaderView. Its views
     * must be found before updateView fills them. The font loop covers the menu's top-level items,
     * since getItem walks only that level.
     */
    private void initDrawerMenu() {

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        view = layoutInflater.inflate(R.layout.nav_header_main, navigationView, false);
        ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvAccount = (TextView) view.findViewById(R.id.tvAccount);
        navigationView.addHeaderView(view);
        updateView();
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            applyFontToMenuItem(mi);
        }
    }

    /**
     * Only View.GONE hides the item. VISIBLE and INVISIBLE both show it. Example: passing
     * View.INVISIBLE leaves the item visible.
     */
    public void setVisibilityMenuAtualizacaoCadastral(int visibility) {
        navigationView.getMenu().findItem(R.id.atualizacao_cadastral).setVisible(visibility != View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This only ever turns the withdrawal item on, on KitKat or newer with NFC present. Its
        // starting visibility comes from the menu resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mNfcAdapter != null) {
            //essa condicional obriga que a versão do android seja a partir do Kitkat
            navigationView.getMenu().findItem(R.id.withdrawal).setVisible(true);
        }

        // Closes a drawer left open, for example when returning from an activity started from the
        // drawer header.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT);
        }

        // An empty BARCODE_ACTION with an ERROR_KEY shows a PDF or barcode error over Home.
        // BARCODE_ACTION_ACCOUNT routes to the account screens. Any other action value does
        // nothing here.
        if (getIntent().getExtras() != null) {
            String verificaBarcodeAction = getIntent().getExtras().getString("BARCODE_ACTION", "");
            if (verificaBarcodeAction.isEmpty()) {
                String erroKeyBarcode = getIntent().getExtras().getString("ERROR_KEY");
                if (erroKeyBarcode != null && !erroKeyBarcode.isEmpty()) {
                    // Enum.valueOf needs the extra to match a DetectBarcodeError constant name
                    // exactly.
                    DetectBarcodeError barcodeError = DetectBarcodeError.valueOf(erroKeyBarcode);
                    // Each case puts Home back with a back-stack entry and shows the alert for
                    // that error. NoBarcodeDetect and any constant not listed share the default
                    // message.
                    switch (barcodeError) {
                        case SeveralBarcodeDetect:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_several_barcode, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                        case InvalidPDF:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_invalid, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                        case PasswordRequired:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_password, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                        case PagesExceeded:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_pages_exceeded, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                        case LowStorage:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_low_storage, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                        case NoBarcodeDetect:
                        default:
                            switchFragment(new HomeFragment(), false);
                            new PopupHelper(this).alerta(R.string.error_pdf_default, null);
                            Log.e(TAG, erroKeyBarcode);
                            break;
                    }
                    // Cleared only after an error was handled, so the alert is not shown again on
                    // the next resume.
                    cleanExtras();
                }
            } else if (verificaBarcodeAction.equals("BARCODE_ACTION_ACCOUNT")) {
                try {
                    DatabaseHelper dh = new DatabaseHelper(this);
                    List<Account> listEntity = new AccountDAO(dh.getConnectionSource()).queryForAll();
                    // With no saved account, the new-account screen opens with request code
                    // REQUEST_CODE. A result of RESULT_CODE is handled in onActivityResult, which
                    // reads BARCODE_KEY from this same intent. That works because cleanExtras
                    // leaves BARCODE_KEY in place.
                    if (listEntity.isEmpty()) {
                        switchFragment(new HomeFragment(), false);
                        startActivityForResult(new Intent(this, AccountNewActivity.class)
                                .putExtra("BARCODE_KEY", getIntent().getStringExtra("BARCODE_KEY")), AccountNewActivity.REQUEST_CODE);
                    } else {
                        switchFragment(new HomeFragment(), false);
                        Bundle parameters = new Bundle();
                        // Only when a BARCODE_KEY is present is TIPO set to 1 and the key and
                        // filter passed on. Without one, the fragment gets an empty bundle and
                        // TIPO keeps whatever value it already had.
                        if (getIntent().getStringExtra("BARCODE_KEY") != null) {
                            AccountFragment.TIPO = 1;
                            parameters.putString("BARCODE_KEY", getIntent().getStringExtra("BARCODE_KEY"));
                            parameters.putString(AccountFragment.FILTER_SELECTION, getIntent().getStringExtra(AccountFragment.FILTER_SELECTION));
                        }
                        FragmentBase accountFragment = new AccountFragment();
                        accountFragment.setArguments(parameters);
                        switchFragment(accountFragment);
                    }
                } catch (Exception e) {
                    switchFragment(new HomeFragment(), false);
                    Bundle parameters = new Bundle();
                    if (getIntent().getStringExtra("BARCODE_KEY") != null) {
                        AccountFragment.TIPO = 1;
                        parameters.putString("BARCODE_KEY", getIntent().getStringExtra("BARCODE_KEY"));
                        parameters.putString(AccountFragment.FILTER_SELECTION, getIntent().getStringExtra(AccountFragment.FILTER_SELECTION));
                    }
                    FragmentBase accountFragment = new AccountFragment();
                    accountFragment.setArguments(parameters);
                    switchFragment(accountFragment);
                } finally {
                    // In finally, so the barcode extras are removed whichever branch ran,
                    // including after an exception.
                    cleanExtras();
                }
            }
        }

        // A separate check from the barcode block, so one intent can trigger both. Only the
        // ACCOUNT_SCREEN value of OPEN_SCREEN is acted on.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("OPEN_SCREEN", null) != null) {
                String openScreenParam = getIntent().getExtras().getString("OPEN_SCREEN", "");
                if (openScreenParam.equals(OpenScreenParam.ACCOUNT_SCREEN.getParam())) {
                    try {
                        DatabaseHelper dh = new DatabaseHelper(this);
                        List<Account> listEntity = new AccountDAO(dh.getConnectionSource()).queryForAll();
                        // With no saved account, the new-account activity opens with REQUEST_CODE
                        // and no barcode. Otherwise, and also when the query throws, the account
                        // list is shown over Home.
                        if (listEntity.isEmpty()) {
                            switchFragment(new HomeFragment(), false);
                            startActivityForResult(new Intent(this, AccountNewActivity.class), AccountNewActivity.REQUEST_CODE);
                        } else {
                            switchFragment(new HomeFragment(), false);
                            FragmentBase homeFragment = new AccountFragment();
                            switchFragment(homeFragment);
                        }
                    } catch (Exception e) {
                        switchFragment(new HomeFragment(), false);
                        FragmentBase homeFragment = new AccountFragment();
                        switchFragment(homeFragment);
                    }
                }
            }
        }
        // The same "fragment" extra check as in onCreate, repeated on every resume while the
        // intent carries it.
        if (getIntent().hasExtra("fragment") && getIntent().getStringExtra("fragment").equals("accountFragment")){
            switchFragment(new AccountFragment());
        }
    }

    /**
     * Loads the typeface from assets on each call. It spans the whole title from 0 to its length,
     * so every character is drawn in that font.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.newjunemedium));
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Reloads accountList, then fills the header from the last used account. With no account, the
     * header is blanked and only the avatar is clickable, leading to the list or the new-account
     * screen. With an account, the name and number lead there, and the avatar opens the edit
     * screen.
     */
    public void updateView() {
        try {
            accountList = new AccountDAO(dh.getConnectionSource()).queryForAll();
        } catch (Exception e) {
            accountList = null;
        }

        final Account account = new Account().getLastUsedAccount(MainActivity.this);

        View.OnClickListener onClickToList = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no saved account, the new-account activity starts with REQUEST_ACCOUNT.
                // onActivityResult then opens the account list if an account exists afterwards.
                if (accountList == null || accountList.isEmpty()) {
                    startActivityForResult(new Intent(MainActivity.this, AccountNewActivity.class), AccountNewActivity.REQUEST_ACCOUNT);
                    Account.clearImageProfile();
                } else {
                    switchFragment(new AccountFragment());
                }
            }
        };

        if (account == null) {
            tvName.setText("");
            tvAccount.setText("");
            ivProfile.setImageResource(R.mipmap.ic_avatar);
            // The listeners are cleared first, so the name and account texts lose any click left
            // from an earlier call. The avatar then gets the list click again.
            ivProfile.setOnClickListener(null);
            tvName.setOnClickListener(null);
            tvAccount.setOnClickListener(null);
            ivProfile.setOnClickListener(onClickToList);
            ivProfile.invalidate();
        } else {
            tvName.setText(account.getName());
            // Example: agency 1234, account 5678 and digit 9 produce "Agência: 1234 | Conta:
            // 5678-9".
            tvAccount.setText("Agência: " + account.getAgency() + " | " + "Conta: " + account.getAccount() + "-" + account.getAccountDigit());

            Sizes sizes = Sizes.getInstance(this);
            // The stored image is scaled to a 50 dp square, converted to pixels through Sizes. A
            // null result falls back to the default avatar.
            Bitmap bm = BitmapHelper.getResizedBitmap(sizes.getDip(50), sizes.getDip(50), account.getImage());
            if (bm != null)
                ivProfile.setImageBitmap(bm);
            else
                ivProfile.setImageResource(R.mipmap.ic_avatar);
            tvName.setOnClickListener(onClickToList);
            tvAccount.setOnClickListener(onClickToList);
            ivProfile.invalidate();
            ivProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the texts shown in the header. When both are non-blank, it opens the
                    // edit screen for this account id with a result request, and onActivityResult
                    // refreshes the header. Otherwise it opens the new-account screen without
                    // requesting a result.
                    String nome = tvName.getText().toString().trim();
                    String conta = tvAccount.getText().toString().trim();

                    if (!Strings.isNullOrWhite(nome) && !Strings.isNullOrWhite(conta)) {
                        Intent it = new Intent(MainActivity.this, AccountEditActivity.class);
                        it.putExtra(Account.class.toString(), account.getId());
                        startActivityForResult(it, AccountEditActivity.REQUEST_CODE);
                        Account.clearImageProfile();
                    } else {
                        startActivity(new Intent(MainActivity.this, AccountNewActivity.class));
                        Account.clearImageProfile();
                    }

                }
            });
        }
    }

    /**
     * Uses replace with a back-stack entry, the mode for every screen switch except the two add
     * cases.
     */
    public boolean switchFragment(FragmentBase fragment) {
        return switchFragment(fragment, false);
    }

    /**
     * Does nothing when the new fragment's code equals the current one's, yet still closes the
     * drawer and returns true. It returns false only when an exception is caught.
     */
    public boolean switchFragment(FragmentBase fragment, boolean isAdd) {

        try {
            if (fragmentBase == null || fragmentBase.getCode() != fragment.getCode()) {
                Log.d(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: SWITCH " + fragment.getCode()
                        + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
                setFragmentBase(fragment);

                FragmentManager frag = getSupportFragmentManager();

                FragmentTransaction fragmentTransaction = frag.beginTransaction();

                // Add mode puts the fragment in without a tag or back-stack entry. It is used for
                // the first Home and after a new account is created. Replace mode tags the
                // fragment with its code string and pushes a back-stack entry under the same name.
                if(isAdd) {
                    fragmentTransaction.add(R.id.fragment_container, fragment);
                }else {
                    fragmentTransaction.replace(R.id.fragment_container, fragment, fragment.getCode().toString());
                    fragmentTransaction.addToBackStack(fragment.getCode().toString());
                    Log.d(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: EMPILHOU REPLACE " + fragment.getCode() + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
                }
                // commitAllowingStateLoss lets the switch run even after state was saved, as when
                // called from onActivityResult, at the risk of the change being lost on restore.
                // executePendingTransactions applies it immediately, so the fragment is attached
                // when this returns.
                fragmentTransaction.commitAllowingStateLoss();
                frag.executePendingTransactions();

            }
            closeDrawerMenu();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Changes which screen back presses, the broker receiver and getMessage refer to, without
     * running any fragment transaction.
     */
    public void setFragmentBase(FragmentBase fragment) {
        this.fragmentBase = fragment;
    }

    /**
     * Checked in order: the scheduled-withdrawal edit screen always gets the press. Next, an open
     * drawer is closed. Next, with back-stack entries, the current fragment's onBack runs, and the
     * stack is cleared when it returns true. Last, the double-press exit runs. This method never
     * pops a single entry.
     */
    @Override
    public void onBackPressed() {
        if (fragmentBase instanceof ScheduledWithDrawalEditFragment) {
            fragmentBase.onBack();
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (this.fragmentBase != null) {
                    if (fragmentBase.onBack()) {
                        clear();
                    }
                }

            } else {
                // The first press at zero shows the toast and starts a three-second timer. A press
                // while ticks have set the count to 2 or 1 finishes the activity. After onFinish
                // resets it to 0, the sequence starts again.
                if (countTimeBack == 0) {
                    Toast.makeText(this, "Pressione novamente para sair", Toast.LENGTH_LONG).show();
                    new CountDownTimer(3000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            countTimeBack = millisUntilFinished / 1000;
                        }

                        public void onFinish() {
                            countTimeBack = 0;
                        }
                    }.start();
                } else {
                    finish();
                }
            }
        }

        // The keyboard is hidden after every back press, whichever branch ran.
        closeKeyboard();
    }

    /**
     * Pops every back stack entry one at a time. With a null name, popBackStackImmediate removes
     * only the top entry, so the loop repeats until the count is zero. fragmentBase is not changed
     * here and still names the last screen switched to.
     */
    public void clear() {
        try {

            FragmentManager frag = getSupportFragmentManager();

            while (frag.getBackStackEntryCount() != 0) {
                Log.d(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: LIMPA STACK " + fragmentBase.getCode() + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
                frag.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            Log.e(MainActivity.class.toString(), "ERROR IN CLEAR");
        }
    }

    public void closeKeyboard() {
        Util.hideKeyboard(this);
    }

    /**
     * Every choice first empties the back stack and closes the drawer. A menu screen therefore
     * starts from an empty stack, and replace pushes one entry. The return value is what the
     * NavigationView listener reports: true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        clear();
        closeDrawerMenu();
        switch (id) {
            case R.id.inicio:
                verifyRegisterInHomeFragment = true;
                return switchFragment(new HomeFragment());

            case R.id.atualizacao_cadastral:
                Analytics.trackEvent("Atualizacao_Cadastral", "Menu_Lateral");
                verifyRegisterInHomeFragment = false;
                // Uses the current fragment's FragmentManager, so fragmentBase must be set, which
                // onCreate's first switch does.
                new UpdateRegister().getDocument(true, fragmentBase.getFragmentManager(), this, false, null);
                return true;

            case R.id.servicos_para_celular:
                return switchFragment(new MobileServicesFragment());

            case R.id.chave_de_seguranca:
                closeDrawerMenu();
                return switchFragment(new MySecurityKeyFragment());

            // With no saved account, the new-account activity opens for REQUEST_ACCOUNT.
            // Otherwise, and when the query throws, TIPO is set to 0 for the plain list, unlike
            // the barcode paths, which set 1.
            case R.id.acesso_a_conta:
                try {
                    List<Account> listEntity = new AccountDAO(dh.getConnectionSource()).queryForAll();
                    if (listEntity.isEmpty()) {
                        startActivityForResult(new Intent(this, AccountNewActivity.class), AccountNewActivity.REQUEST_ACCOUNT);
                        Account.clearImageProfile();
                    } else {
                        AccountFragment.TIPO = 0;
                        return switchFragment(new AccountFragment());
                    }
                } catch (Exception e) {
                    AccountFragment.TIPO = 0;
                    closeDrawerMenu();
                    return switchFragment(new AccountFragment());
                }
                return true;

            case R.id.deposito_de_cheque:
                closeDrawerMenu();
                // The cheque flow needs CameraManager.get().temAutofoco() to return 1. Otherwise
                // an incompatibility dialog is shown. With accepted terms, the deposit home opens.
                // Without them, only the notice dialog appears.
                if (CameraManager.get().temAutofoco() == 1) {
                    if (DepositoChequeGerenciadorTermos.isTermosAceitos()) {
                        switchFragment(new DepositoChequeHomeFragment());
                        return true;
                    } else {
                        showAlertDialog();
                        return true;
                    }
                } else {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
                    customAlertDialog.setTitle(R.string.dialog_tit_erro);
                    customAlertDialog.setMessage(R.string.dialog_ap_nao_compativel);
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                }
                return true;

            case R.id.withdrawal:
                // The walkthrough activity starts on top while the withdrawal list is switched in
                // below it, so leaving the walkthrough lands on the list.
                if (!WalkthroughSaqueCadastroActivity.haveAccessedSaque(this)) {
                    Intent intent = new Intent(this, WalkthroughSaqueCadastroActivity.class);
                    intent.putExtra(WalkthroughSaqueCadastroActivity.FL_SAQUE_CADASTRO, false);
                    startActivity(intent);
                }
                return switchFragment(new ScheduledWithDrawalListFragment());

            case R.id.video_atendimento:
                videoCallSchedule();
                return true;

            case R.id.recarga_no_celular:
                return switchFragment(new RechargeFragment());

            case R.id.fone_facil:
                // With no profile configured, it explains how to set one up and returns false, so
                // the item is not marked as selected.
                Perfil[] hasPerfil = GerenciadorConfig.current().getPerfis();
                if (hasPerfil == null || hasPerfil.length == 0) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
                    customAlertDialog.setTitle(R.string.txt_title_call_easy_phone);
                    customAlertDialog.setMessage(R.string.txt_call_easy_phone);
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                    return false;
                } else {
                    return switchFragment(new EasyPhoneFragment());
                }

            case R.id.rede_de_atendimento:
                // Either location permission is enough. If neither is granted, messagePermission
                // is given only the coarse one, with the location title and message.
                if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return switchFragment(new ServiceNetworkFragment());
                }else{
                    messagePermission(this, Manifest.permission.ACCESS_COARSE_LOCATION
                            , getString(R.string.localizacao_titulo)
                            , getString(R.string.localizacao_mensagem));
                }
                return true;

            case R.id.telefones_uteis:
                return switchFragment(new UsefulPhonesFragment());

            // The indexes screen needs CALL_PHONE here and READ_PHONE_STATE in openIndexes, so it
            // can take two permission prompts in a row.
            case R.id.indices_financeiros:
                if (hasPermission(Manifest.permission.CALL_PHONE)) {
                    openIndexes();
                }else{
                    messagePermission(this , Manifest.permission.CALL_PHONE
                            , getString(R.string.telefone_titulo)
                            , getString(R.string.telefone_mensagem));
                }
                return true;

            // Economy news is not opened while offline. The internet dialog is shown and true is
            // still returned.
            case R.id.economia_em_dia:
                if (!Util.isOnline(this)) {
                    Util.showDialogCustom(this, null, getString(R.string.home_erro_internet_mensagem));
                    return true;
                }
                return switchFragment(new EconomyInDayFragment());

            case R.id.ajustes:
                return switchFragment(new SettingsFragment());

            default:
                return true;
        }
    }

    /**
     * Re-checks connectivity on each call, including the call from onRequestPermissionsResult.
     * Without phone-state permission, it requests it with PERMISSIONS_REQUEST_INDEXES and returns
     * without switching.
     */
    private void openIndexes() {
        if (!Util.isOnline(this)) {
            Util.showDialogCustom(this, null, getString(R.string.home_erro_internet_mensagem));
        }else {
            if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                switchFragment(new IndexFragment());
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_INDEXES);
            }
        }
    }

    /**
     * Shows the cheque-capture notice as HTML, with the "do not show" box hidden. It is not
     * cancelable, so only OK dismisses it. Nothing here records that the terms were accepted.
     */
    private void showAlertDialog() {
        Analytics.trackScreen("Deposito_Em_Cheque", "Alerta_Capturar Cheque");
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);

        View layout = View.inflate(this, R.layout.deposito_cheque_aviso, null);

        TextView tvAviso = (TextView) layout.findViewById(R.id.labelAviso);
        CheckBox checkDoNotShow = (CheckBox) layout.findViewById(R.id.checkDoNotShow);

        tvAviso.setText(Html.fromHtml(getString(R.string.msg_popup_deposit_check)));

        customAlertDialog.setTitle(getString(R.string.msg_popup_deposit_check_title));
        checkDoNotShow.setVisibility(View.GONE);
        customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customAlertDialog.dismiss();
            }
        });
        customAlertDialog.setCancelable(false);
        customAlertDialog.setView(layout);
        customAlertDialog.show();
    }

    /**
     * Shows an information dialog about scheduling video service. It is closed with OK and
     * triggers nothing else.
     */
    public void videoCallSchedule() {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        customAlertDialog.setTitle(R.string.lbldialogvideoatendimento);
        customAlertDialog.setMessage(R.string.video_atendimento_text_agendar);
        customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customAlertDialog.show();
    }

    /**
     * isShown is true only when the drawer view and its ancestors are visible. Only then is the
     * START drawer asked to close.
     */
    private void closeDrawerMenu() {
        if (drawer.isShown()) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Used to set drawer item visibility when the options menu is built. The video item follows
     * the "icon_videoatendimento" flag in the "icones_home_" preferences file and stays hidden
     * when the flag is absent. The benefit item is always hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "icones_home_" + getString(R.string.app_name_id), Context.MODE_PRIVATE);
        Menu drawerMenu = navigationView.getMenu();
        drawerMenu.findItem(R.id.video_atendimento).setVisible(
                prefs.getBoolean("icon_videoatendimento", false));
        drawerMenu.findItem(R.id.beneficio_exclusive).setVisible(false);
        return super.onCreateOptionsMenu(drawerMenu);
    }

    /**
     * Reloads accountList before the checks, so each branch sees accounts created or removed in
     * the finished activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            accountList = new AccountDAO(dh.getConnectionSource()).queryForAll();
        } catch (Exception e) {
            accountList = null;
        }
        if (requestCode == AccountEditActivity.REQUEST_CODE && resultCode == AccountEditActivity.RESULT_CODE) {
            updateView();
        } else if (requestCode == AccountNewActivity.REQUEST_ACCOUNT) {
            if (accountList != null && accountList.size() > 0) {
                switchFragment(new AccountFragment());
            }
        } else if (requestCode == AccountNewActivity.REQUEST_CODE && resultCode == AccountNewActivity.RESULT_CODE) {
            Bundle parameters = new Bundle();
            parameters.putString("BARCODE_KEY", getIntent().getStringExtra("BARCODE_KEY"));
            AccountFragment.TIPO = 1;
            FragmentBase accountFragment = new AccountFragment();
            accountFragment.setArguments(parameters);
            switchFragment(accountFragment, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Handles only the indexes request. A denial or an empty result array does nothing.
        if (requestCode == PERMISSIONS_REQUEST_INDEXES && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            openIndexes();
        }
    }

    /**
     * Hides the up arrow, then installs a new drawer toggle stored in the field, replacing the
     * listener set in onCreate. syncState redraws the icon to match the drawer's current state.
     */
    public void setActionBarMenu() {
        enableBack(false);

        actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        //This is necessary to change the icon of the Drawer Toggle upon state change.
        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Switches the up arrow and home button together when an action bar exists, then sets the
     * toolbar as the action bar again.
     */
    public void enableBack(boolean enable) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
            getSupportActionBar().setHomeButtonEnabled(enable);
        }
        setToolbar();
    }

    /**
     * Records the flag and applies it to the action bar right away.
     */
    public void setBackshow(boolean backshow) {
        this.backshow = backshow;
        enableBack(backshow);
    }

    /**
     * Looks the toolbar up again and reinstalls it. The click listener lives on the view itself,
     * so it is kept.
     */
    public void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }


    /**
     * Looks the toolbar up only if it was not yet found, so it can be called before onCreate has
     * set it.
     */
    public Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    /**
     * The id must belong to the drawer menu. findItem returns null for any other id, and
     * setVisible would then throw.
     */
    public void enableMenu(int id, final boolean show) {
        Menu menu = navigationView.getMenu();
        menu.findItem(id).setVisible(show);
    }



}

/*
 * Builds the home screen: a banner carousel, an apps pager, shortcut buttons whose icon, label and
 * target depend on the app_name_id string and a stored flag, and a small map of nearby agencies.
 * onCreateView wires the views and click handlers, registers a provider-change receiver and asks
 * for the map. onMapReady then waits for one location fix, loads agencies through getListAgencies,
 * places markers with addMarkers and fills the detail panel with fillAgency. markerList and
 * mGoogleMap are shared by these steps, so the map callback must run before any marker or panel
 * code. onDestroyView undoes the receiver and map fragment, and with onStop it saves the banner
 * page to shared preferences.
 */
package br.com.elnoza.integrador.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeGerenciadorTermos;
import br.com.elnoza.integrador.account.access.depositocheque.DepositoChequeHomeFragment;
import br.com.elnoza.integrador.account.activity.AccountNewActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.easyphone.EasyPhoneFragment;
import br.com.elnoza.integrador.economy.fragment.EconomyInDayFragment;
import br.com.elnoza.integrador.indexes.fragment.IndexFragment;
import br.com.elnoza.integrador.nfc.ScheduledWithDrawalListFragment;
import br.com.elnoza.integrador.phone.UsefulPhonesFragment;
import br.com.elnoza.integrador.recharge.RechargeFragment;
import br.com.elnoza.integrador.register.UpdateRegister;
import br.com.elnoza.integrador.register.model.RegisterBanners;
import br.com.elnoza.integrador.service.ServiceNetworkAgencyActivity;
import br.com.elnoza.integrador.service.ServiceVerify;
import br.com.elnoza.integrador.service.database.AgenciasDAO;
import br.com.elnoza.integrador.service.fragment.ServiceNetworkFragment;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.ui.CirclePageIndicator;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.OnLoadRegisterCallBack;
import br.com.elnoza.integrador.ui.apps.AppsController;
import br.com.elnoza.integrador.ui.banners.BannerController;
import br.com.elnoza.integrador.ui.banners.BannerViewPager;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.BradescoEndomarketingUtil;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.walkthrough.WalkthroughActivity;
import br.com.elnoza.integrador.walkthrough.WalkthroughSaqueActivity;
import br.com.elnoza.integrador.walkthrough.WalkthroughSaqueCadastroActivity;
import br.com.elnoza.tracking.BradescoTracking;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Runs inside MainActivity through FragmentBase, whose activity field the handlers use for
 * navigation and permission checks. It is its own map-ready callback and its own register
 * callback, so both the map fragment and UpdateRegister call back into this instance.
 */
public class HomeFragment extends FragmentBase<MainActivity> implements OnMapReadyCallback, OnLoadRegisterCallBack {

    // botoes da home
    private LinearLayout llButton3;
    /**
     * Slots 3 and 4 are the two configurable shortcuts. changeButtonHome sets their icon, label
     * and click handler, and on KitKat or newer with NFC, onCreateView then overrides slot 4.
     */
    private LinearLayout llButton4;
    private TextView tvButton3;
    private TextView tvButton4;
    private ImageView ivButton3;
    private ImageView ivButton4;

    /**
     * Created in onCreate and used for every account query in this fragment, so onCreateView and
     * the later handlers depend on onCreate having run first.
     */
    private DatabaseHelper dh;

    private LinearLayout llLoadBanner;

    private BannerViewPager bannerViewPager;
    private CirclePageIndicator cpiBanner;
    private LinearLayout llAccountAccess;
    private LinearLayout llKeyAccess;
    private LinearLayout llTelUteis;
    private LinearLayout llDescAgencia;
    private LinearLayout llDepositoCheque;
    public SupportMapFragment mapFragment;
    /**
     * Links each placed marker to its agency so marker and info-window clicks can find that
     * agency. addMarkers fills it and each onMapReady clears it. It also gates the location
     * listener: while it is empty, the first fix triggers an agency load.
     */
    private AbstractMap<Marker, Agencia> markerList;
    private LinearLayout llSearch;
    private LinearLayout llSearchError;
    /**
     * Current banner page as text, rewritten in onStop and onDestroyView just before it is saved.
     */
    public String bannerSequencia;
    /**
     * Permission that decides which map error panel shows, both in onMapReady and in
     * LocaleListening.
     */
    String localizacaoPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
    private ViewPager appsViewPager;
    private CirclePageIndicator cpiApps;
    private NfcAdapter mNfcAdapter;
    /**
     * Registered once per created view in onCreateView and unregistered in onDestroyView.
     */
    private LocaleListening receiver;
    /**
     * Set to true by RemindTask on the timer thread eight seconds after the map becomes ready. The
     * location listener reads it to switch off the my-location layer.
     */
    public boolean stopLocationChange = false;
    private BradescoTracking bradescoTracking;
    /**
     * Read by the location listener; while it is true, a location fix does not start an agency
     * load.
     */
    boolean inLoad = false;
    /**
     * Root of the inflated layout. LocaleListening and onResume read it, so they rely on
     * onCreateView having run.
     */
    public View view;
    private LinearLayout llConsultaLimite;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Screen tracking, the marker map, the database helper and the NFC adapter are set up
        // here, before onCreateView, which uses all of them.
        super.onCreate(savedInstanceState);

        Analytics.trackScreen("Home");
        markerList = new HashMap<>();
        dh = new DatabaseHelper(getActivity());
        // getDefaultAdapter returns null on devices without NFC, and that null is what both NFC
        // checks in this class test.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // The withdrawal walkthrough opens only on KitKat or newer, only on a device with an NFC
        // adapter, and only while haveAccessedSaque returns false. FL_NFC is passed as false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mNfcAdapter != null) {
                if (!WalkthroughSaqueActivity.haveAccessedSaque(activity)) {
                    Intent intent = new Intent(activity, WalkthroughSaqueActivity.class);
                    intent.putExtra(WalkthroughSaqueActivity.FL_NFC, false);
                    startActivity(intent);
                }
            }
        }

        // mostra tutorial de microinstrutivo apenas se o aparelho não for ldpi
        if (Util.getDisplayDensity(getContext()) != DisplayMetrics.DENSITY_LOW && !WalkthroughActivity.haveAccessedInst(activity)) {
            // Both walkthroughs may start in the same call. The later startActivity lands on top,
            // so the user sees it first.
            Intent intent = new Intent(activity, WalkthroughActivity.class);
            intent.putExtra(WalkthroughActivity.FL_TRANSACIONAL, false);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent. The result is kept in the view field so LocaleListening and
        // onResume can reach it.
        view = View.inflate(activity, R.layout.fragment_home,
                null);
        bannerViewPager = (BannerViewPager) view.findViewById(R.id.home_page_banner);
        cpiBanner = (CirclePageIndicator) view.findViewById(R.id.cpiBanner);
        llLoadBanner = (LinearLayout) view.findViewById(R.id.llLoadBanner);
        llAccountAccess = (LinearLayout) view.findViewById(R.id.llAccountAccess);
        llKeyAccess = (LinearLayout) view.findViewById(R.id.llKeyAccess);
        llDescAgencia = (LinearLayout) view.findViewById(R.id.llDescAgencia);
        llTelUteis = (LinearLayout) view.findViewById(R.id.llTelUteis);
        llButton3 = (LinearLayout) view.findViewById(R.id.llButton3);
        ivButton3 = (ImageView) view.findViewById(R.id.ivButton3);
        tvButton3 = (TextView) view.findViewById(R.id.tvButton3);
        llButton4 = (LinearLayout) view.findViewById(R.id.llButton4);
        ivButton4 = (ImageView) view.findViewById(R.id.ivButton4);
        tvButton4 = (TextView) view.findViewById(R.id.tvButton4);
        llConsultaLimite = (LinearLayout) view.findViewById(R.id.llConsultaLimite);
        llDepositoCheque = (LinearLayout) view.findViewById(R.id.llDepositoCheque);
        cpiApps = (CirclePageIndicator) view.findViewById(R.id.cpiApps);
        appsViewPager = (ViewPager) view.findViewById(R.id.vpApps);

        // The map fragment is looked up in the parent's fragment manager, not the child one. That
        // is why onDestroyView removes it through getFragmentManager.
        mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);

        llSearch = (LinearLayout) view.findViewById(R.id.llSearch);
        llSearchError = (LinearLayout) view.findViewById(R.id.llSearchError);
        RelativeLayout rootMap = (RelativeLayout) view.findViewById(R.id.rootMap);
        // The map container takes no clicks itself. Navigation to the full agency search goes
        // through llSearch and llSearchError.
        rootMap.setClickable(false);

        // Intent Filter
        receiver = new LocaleListening();
        IntentFilter mIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Each provider change reruns LocaleListening, which may call getMapAsync again and so
        // re-enter onMapReady. Every registration here is matched by the unregister in
        // onDestroyView.
        activity.registerReceiver(receiver, mIntentFilter);

        // Shared by the search row and its error variant. With neither location permission
        // granted, the permission message shows. With both granted, ServiceNetworkFragment opens.
        // With only one of the two granted, neither branch runs.
        View.OnClickListener onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!activity.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !activity.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
                    activity.messagePermission(activity,Manifest.permission.ACCESS_COARSE_LOCATION, getString(R.string.localizacao_titulo),
                            getString(R.string.localizacao_mensagem));
                }
                else if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    activity.switchFragment(new ServiceNetworkFragment(),false);
                }
            }
        };

        llSearch.setOnClickListener(onClickListener);
        llSearchError.setOnClickListener(onClickListener);

        llAccountAccess.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    // No stored account sends the user to registration with REQUEST_ACCOUNT, which
                    // onActivityResult handles. Otherwise AccountFragment opens with TIPO 1.
                    List<Account> list = new AccountDAO(dh.getConnectionSource()).queryForAll();
                    if(list.isEmpty()) {
                        startActivityForResult(new Intent(activity, AccountNewActivity.class),AccountNewActivity.REQUEST_ACCOUNT);
                        Account.clearImageProfile();
                        Analytics.trackScreen("Sua_Conta", "Conta_nao_Cadastrada");
                    }else {
                        AccountFragment.TIPO = 1;
                        activity.switchFragment(new AccountFragment());
                    }
                }catch (Exception e){
                    // A failed account query still opens AccountFragment, leaving TIPO at whatever
                    // value it last held.
                    activity.switchFragment(new AccountFragment());
                }
            }
        });

        llKeyAccess.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.switchFragment(new MySecurityKeyFragment());
            }
        });

        llTelUteis.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.switchFragment(new UsefulPhonesFragment());
            }
        });

        // Must run before the NFC block below, which on KitKat or newer with NFC replaces whatever
        // slot 4 changeButtonHome set.
        changeButtonHome();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            if (mNfcAdapter != null) {
                ivButton4.setImageResource(R.mipmap.btn_saque_programado);
                tvButton4.setText("Saque\nProgramado");
                llButton4.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        // If the walkthrough has not been seen it opens, and the switch to the
                        // list still happens right after it, underneath the new activity.
                        if (!WalkthroughSaqueCadastroActivity.haveAccessedSaque(activity)) {
                            Intent intent = new Intent(activity, WalkthroughSaqueCadastroActivity.class);
                            intent.putExtra(WalkthroughSaqueCadastroActivity.FL_SAQUE_CADASTRO, false);
                            startActivity(intent);
                        }
                        activity.switchFragment(new ScheduledWithDrawalListFragment());
                    }
                });
            }
        }

        llDepositoCheque.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Analytics.trackEvent("Home", "Destaque_Deposito_Cheque");
                openCheque();
            }
        });

        llConsultaLimite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The campaign id is parsed from the code_limit string resource and stored on the
                // application before any branch runs, so it is set even when no screen opens.
                IntegradorApplication.getInstance().setIdCampanha(Integer.parseInt(getString(R.string.code_limit)));

                List<Account> listAccount = listAccounts();

                // Exactly one account opens the transaction screen directly, after the online and
                // connection-quality checks. Zero or several accounts fall to the else branch,
                // which opens AccountFragment with TIPO 0.
                if(listAccount != null && listAccount.size() == 1){
                    if (!Util.isOnline(activity)) {
                        Util.showDialogCustom(activity, null, getString(R.string.home_erro_internet_mensagem));
                    } else {
                        Analytics.trackEvent("Home", "Destaque_Consulta_Limite");
                        if (Util.checksConnectionQuality(getContext())) {
                            Intent intentAccount = new Intent(activity, TransactionActivity.class);
                            // The account is passed as an extra keyed by Account.class.toString(),
                            // together with the application's stored filter under filterSelection.
                            intentAccount.putExtra(Account.class.toString(), listAccount.get(0));
                            intentAccount.putExtra("filterSelection", IntegradorApplication.getInstance().getRetornoFiltro());

                            activity.startActivity(intentAccount);
                        } else {
                            Util.showDialogCustom(getActivity(), getString(R.string.titleConexao), getString(R.string.textConexao));
                        }
                    }
                }else{
                    Analytics.trackEvent("Home", "Destaque_Consulta_Limite");
                    AccountFragment.TIPO = 0;
                    activity.switchFragment(new AccountFragment());
                }
            }
        });
        // The map block runs only when Util.validaGPS allows it. Otherwise the map is never
        // requested and the header views keep the state the layout gave them.
        if(Util.validaGPS(getActivity())){
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // With both the GPS and network providers off, the error header and panel show and the
            // map is not requested, and tapping the panel opens the system location settings.
            // LocaleListening requests the map later if a provider is turned on.
            if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                view.findViewById(R.id.map_header).setVisibility(View.GONE);
                view.findViewById(R.id.map_header_error).setVisibility(View.VISIBLE);

                view.findViewById(R.id.map_error).setVisibility(View.VISIBLE);
                view.findViewById(R.id.map_error).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

            }else {
                view.findViewById(R.id.map_header).setVisibility(View.VISIBLE);
                view.findViewById(R.id.map_header_error).setVisibility(View.GONE);
                view.findViewById(R.id.map_error).setVisibility(View.GONE);

                // The settings handler is attached in both branches, so the panel still works when
                // LocaleListening shows it later without attaching one.
                view.findViewById(R.id.map_error).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

                // The map arrives later through onMapReady on this fragment.
                mapFragment.getMapAsync(this);
            }
        }
        // The banner and apps controllers are obtained for the child fragment manager and the
        // activity, then bound to this view's pagers and indicators.
        LoadBannerController();
        AppsController.getInstance(getChildFragmentManager(),activity).init(appsViewPager,cpiApps);

        // SERVICE
        ServiceVerify.init(activity, false);
        Log.d(TAG,
                "::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::: HOME CREATED :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
        // The flag is a one-shot request from the activity. It is cleared before the call, so the
        // register check runs for only one home view. This fragment is passed as the callback, so
        // UpdateRegister can call back into appendBanner.
        if (activity.verifyRegisterInHomeFragment){
            // reset var
            activity.verifyRegisterInHomeFragment = false;

            boolean firstAccess = false;
            boolean checkDecline = false;
            new UpdateRegister().getDocument(checkDecline,getFragmentManager(),activity,firstAccess,this);
        }
        return view;
    }

    /**
     * Reinitialises the banner controller with the current pager, indicator and loading view. It
     * is called on view creation and again whenever appendBanner stores a new banner.
     */
    public void LoadBannerController(){
        BannerController.getInstance(getChildFragmentManager(),activity).init(bannerViewPager,cpiBanner,llLoadBanner);
    }

    /**
     * Sets slots 3 and 4 from two inputs: the icon_videoatendimento flag in the preferences file
     * named icones_home_ plus app_name_id (false when absent), and app_name_id lowercased.
     * Example: flag false and app id Prime give indices in slot 3 and economy in slot 4. Flag true
     * and app id private set slot 3 to the video call and leave slot 4 as it was, since the first
     * switch has no private case.
     */
    public void changeButtonHome(){
        SharedPreferences sharedPref = activity.getApplicationContext().getSharedPreferences("icones_home_" + getString(R.string.app_name_id), Context.MODE_PRIVATE);
        boolean videoAtendimentoLiberado = sharedPref.getBoolean("icon_videoatendimento",false);

        if(videoAtendimentoLiberado){
            ivButton3.setImageResource(R.mipmap.btn_videoatendimento);
            tvButton3.setText("Video\natendimento");
            llButton3.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {

                    activity.videoCallSchedule();

                }
            });

            // With video enabled, slot 4 takes what slot 3 would otherwise show for varejo,
            // exclusive and prime.
            switch (getString(R.string.app_name_id).toLowerCase()) {
                case "varejo":
                case "exclusive": {
                    ivButton4.setImageResource(R.mipmap.btn_recarga_celular);
                    tvButton4.setText("Recarga\nno Celular");
                    llButton4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            activity.switchFragment(new RechargeFragment());

                        }
                    });

                    break;
                }
                case "prime": {
                    ivButton4.setImageResource(R.mipmap.btn_indices_financeiros);
                    tvButton4.setText("\u00cdndices\nFinanceiros");
                    llButton4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            activity.switchFragment(new IndexFragment());

                        }
                    });

                    break;
                }
            }
        }else{
            // Without video, each matched app id fills both slots. An unmatched id leaves both
            // slots as inflated.
            switch (getString(R.string.app_name_id).toLowerCase()) {
                case "varejo":
                case "exclusive": {
                    ivButton3.setImageResource(R.mipmap.btn_recarga_celular);
                    tvButton3.setText("Recarga\nno Celular");
                    llButton3.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            activity.switchFragment(new RechargeFragment());

                        }
                    });
                    ivButton4.setImageResource(R.mipmap.btn_ligar_fone_facil);
                    tvButton4.setText("Ligar\n Fone F\u00e1cil");
                    llButton4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            // A missing configuration or an empty profile list shows an
                            // explanatory dialog instead of opening EasyPhoneFragment. The checks
                            // short-circuit left to right, so current() is never dereferenced when
                            // it is null.
                            if(GerenciadorConfig.current() == null || GerenciadorConfig.current().getPerfis() == null || GerenciadorConfig.current().getPerfis().length == 0) {
                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                                customAlertDialog.setTitle(R.string.txt_title_call_easy_phone);
                                customAlertDialog.setMessage(R.string.txt_call_easy_phone);
                                customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                customAlertDialog.show();
                            }else{
                                activity.switchFragment(new EasyPhoneFragment());
                            }
                        }
                    });
                    break;
                }
                case "prime": {
                    ivButton3.setImageResource(R.mipmap.btn_indices_financeiros);
                    tvButton3.setText("\u00cdndices\nFinanceiros");
                    llButton3.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {

                            // Checks run in order: online, connection quality, then CALL_PHONE
                            // through hasPermission. IndexFragment opens only when that passes and
                            // checkSelfPermission also grants; otherwise the permission message
                            // shows or nothing happens.
                            if (!Util.isOnline(activity)) {
                                Util.showDialogCustom(activity, null, getString(R.string.home_erro_internet_mensagem));
                            } else {
                                if (Util.checksConnectionQuality(activity)) {
                                    if(activity.hasPermission(Manifest.permission.CALL_PHONE)){
                                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                                            activity.switchFragment(new IndexFragment());
                                        }
                                    }
                                    else{
                                        activity.messagePermission(activity,Manifest.permission.CALL_PHONE, getString(R.string.telefone_titulo),
                                                getString(R.string.telefone_mensagem));
                                    }

                                } else {
                                    Util.showDialogCustom(activity, getString(R.string.titleConexao), getString(R.string.textConexao));
                                }
                            }
                        }
                    });
                    ivButton4.setImageResource(R.mipmap.btn_economy_in_day);
                    tvButton4.setText("Economia\nem Dia");
                    llButton4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {

                            if (!Util.isOnline(activity)) {
                                Util.showDialogCustom(activity, null, getString(R.string.home_erro_internet_mensagem));
                            } else {
                                if (Util.checksConnectionQuality(activity)) {
                                    activity.switchFragment(new EconomyInDayFragment());
                                } else {
                                    Util.showDialogCustom(activity, getString(R.string.titleConexao), getString(R.string.textConexao));
                                }
                            }
                        }
                    });

                    break;
                }
                case "private": {
                    ivButton3.setImageResource(R.mipmap.btn_easy_phone);
                    tvButton3.setText("Ligar para\no Fone F\u00e1cil");
                    llButton3.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {

                            // Reads the profiles once into a local, with null standing for both a
                            // missing configuration and a missing array. The dialog rule is the
                            // same as in the varejo slot.
                            Perfil[] perfis = GerenciadorConfig.current() == null ? null : GerenciadorConfig.current().getPerfis();
                            if(  perfis  == null || perfis.length==0){
                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                                customAlertDialog.setTitle(R.string.txt_title_call_easy_phone);
                                customAlertDialog.setMessage(R.string.txt_call_easy_phone);
                                customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                customAlertDialog.show();
                            }else {
                                activity.switchFragment(new EasyPhoneFragment());
                            }
                        }
                    });
                    ivButton4.setImageResource(R.mipmap.btn_phone);
                    tvButton4.setText("Telefones\n\u00dateis");
                    llButton4.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View arg0) {
                            activity.switchFragment(new UsefulPhonesFragment());

                        }
                    });

                    break;
                }
            }
        }
    }

    /**
     * Never returns null. Any database failure yields an empty list. It uses the fragment's
     * DatabaseHelper.
     */
    private List<Account> listAccounts(){
        List<Account> accounts = null;
        try {
            accounts = new AccountDAO(dh.getConnectionSource()).queryForAll();
        }catch (Exception e){
            accounts = new ArrayList<Account>();
        }
        return accounts;
    }

    @Override
    public void onResume() {
        super.onResume();

        // RESET NO TOOLBAR
        activity.setDefaultToolbarClick();
        //-------CASO EXISTA ALGUMA MSG NO PARÂMETRO AO FLUIR PARA HOME-------------//
        activity.getMessage();

        //esconde o teclado caso esteja aberto
        closeKeyboard(activity, view.getWindowToken());

        // The report runs on every resume and again in onMapReady, so one visit can send it twice.
        sendReport();

    }

    /**
     * Sends a general report only while IntegradorApplication.endomarketingStatus is set. It
     * gathers all accounts, the number of token profiles, two usage flags and the stored location.
     * A null configuration or profile array throws inside the try, so the exception is only logged
     * and nothing is sent. The tracking object is kept in the field so onStop can stop it.
     */
    private void sendReport() {
        if (IntegradorApplication.endomarketingStatus) {
            try {
                List<AccountInfo> accs = BradescoEndomarketingUtil.getAllAccs(getActivity());
                GerenciadorConfig gerenciadorConfig = GerenciadorConfig.current();
                int amountKeys = gerenciadorConfig.getPerfis().length;
                bradescoTracking = new BradescoTracking(getActivity());
                bradescoTracking.generalReport(IntegradorApplication.getContext().getString(R.string.app_name_id), IntegradorApplication.getContext().getString(R.string.push_project_number), accs, amountKeys, SharedPreferencesUtil.isUserUseVideoCall(getActivity()), SharedPreferencesUtil.isUserUseChequeDeposit(getActivity()), IntegradorApplication.getInstance().getLocation());
            } catch (Exception e) {
                Log.e("Analytics", e.toString());
            }
        }
    }

    /**
     * Null until onMapReady. addMarkers and fillAgency dereference it, so they must only run after
     * the map is ready.
     */
    GoogleMap mGoogleMap;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready after the view is gone. Without a view nothing is set here, not
        // even mGoogleMap.
        if(getView() != null){
            mGoogleMap = googleMap;
            mGoogleMap.getUiSettings().setAllGesturesEnabled(false);

            // With the coarse permission, all three error panels are hidden. Without it, only the
            // permission panel shows.
            if(activity.hasPermission(localizacaoPermission)) {

                getView().findViewById(R.id.map_header_error).setVisibility(View.GONE);

                getView().findViewById(R.id.map_error).setVisibility(View.GONE);
                getView().findViewById(R.id.map_error_permission).setVisibility(View.GONE);
            }
            else{
                getView().findViewById(R.id.map_error).setVisibility(View.GONE);
                getView().findViewById(R.id.map_error_permission).setVisibility(View.VISIBLE);
            }

            // Clearing the marker map lets the next location fix load agencies again, because the
            // listener only loads while the map is empty.
            if(markerList != null)
                markerList.clear();
            // Both fine and coarse must be granted before the my-location layer and its listener
            // are enabled.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(true);

                mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener(){

                    @Override
                    public void onMyLocationChange(Location location) {
                        // The first fix is stored on the application and triggers the agency load,
                        // after which the layer is switched off. The listener then removes itself
                        // whichever branch ran, so each onMapReady handles at most one fix.
                        if (!inLoad && (markerList == null || markerList.size() == 0)) {
                            IntegradorApplication.getInstance().setLocation(location);
                            getListAgencies();
                            mGoogleMap.setMyLocationEnabled(false);
                        }
                        if (stopLocationChange) {
                            mGoogleMap.setMyLocationEnabled(false);
                        }
                        mGoogleMap.setOnMyLocationChangeListener(null);
                    }
                });
            }
            // Scroll gestures and the my-location button are turned off on top of the gestures
            // disabled above.
            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng arg0) {
                }
            });
            mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng arg0) {
                }
            });

            // After setup, the report is sent and the eight-second timer starts.
            sendReport();
            verifyMapInit();
        }


    }

    /**
     * Replaced by each verifyMapInit call. RemindTask cancels whatever instance the field holds
     * when it runs.
     */
    Timer timer;

    /**
     * Schedules a single RemindTask 8000 ms later on a new timer thread.
     */
    private void verifyMapInit(){
        timer = new Timer();
        timer.schedule(new RemindTask(), 8000);
    }

    /**
     * Runs on the timer thread, not the main thread. It only sets the flag and ends the timer, and
     * leaves the map untouched.
     */
    class RemindTask extends TimerTask {
        @Override
        public void run() {
            stopLocationChange = true;
            timer.cancel(); //Terminate the timer thread
        }
    }

    /**
     * Stores the banner in BannerController's static appendBanner field, then reruns
     * LoadBannerController so the controller is initialised again with it in place.
     */
    @Override
    public void appendBanner(RegisterBanners BannerExib) {
        BannerController.appendBanner = BannerExib;
        LoadBannerController();
    }

    /**
     * Loads nearby agencies and passes them to addMarkers. The type is prime when app_name_id
     * equals prime ignoring case, and regular agencies otherwise. Any failure reinitialises
     * ServiceVerify with true instead of showing anything.
     */
    private void getListAgencies(){
        try{

            addMarkers(new AgenciasDAO(activity, getString(R.string.app_name_id).equalsIgnoreCase("prime") ? AgenciasDAO.AgencyType.TYPE_PRIME : AgenciasDAO.AgencyType.TYPE_AGENCIA, AgenciasDAO.SearchType.BY_NEAR).getAgencyList());
        }catch (Exception e){
            ServiceVerify.init(activity, true);
        }
    }

    /**
     * Adds one marker per agency and records each in markerList. The title is number, dash, name,
     * and the snippet is the address: number 1234 and name CENTRO give the title 1234 - CENTRO. An
     * empty list throws on get(0) and a null list throws in the loop; both are caught and only
     * logged, so no panel is filled.
     */
    private void addMarkers(final List<Agencia> listAgency) {
        try{

            for (Agencia agency : listAgency) {

                LatLng latlng = new LatLng(agency.getLatitude(), agency.getLongitude());
                Marker markerAgency = mGoogleMap.addMarker(new MarkerOptions().position(
                        latlng).icon(BitmapDescriptorFactory.fromResource(agency.getPinResource())).title(agency.getAgenciaNumero() + " - " +agency.getNome()).snippet(agency.getEndereco()));
                markerList.put(markerAgency, agency);

            }

            // Both listeners resolve the agency through markerList at click time rather than
            // capturing it when the marker is added.
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
                @Override
                public void onInfoWindowClick(Marker marker){
                    Intent intent = new Intent(activity, ServiceNetworkAgencyActivity.class);
                    intent.putExtra("agencia", markerList.get(marker));
                    startActivity(intent);
                }
            });

            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    fillAgency(markerList.get(marker));

                    // Returning false keeps the default marker behaviour, so the info window still
                    // opens and the camera still moves, in addition to the panel update.
                    return false;
                }
            });

            // The first agency in the returned order is the one shown initially.
            fillAgency(listAgency.get(0));

        }catch(Exception e){
            Log.d(HomeFragment.class.toString(), "Class is finished");
        }
    }

    /**
     * Fills the detail panel from one agency and points both its route row and the panel itself at
     * that agency, replacing the previous handlers. Name and address are lowercased, then
     * capitalised word by word: name CENTRO SUL with number 1234 shows as Centro Sul 1234. It
     * needs getView() and mGoogleMap to be non-null, and a null name or address throws.
     */
    private void fillAgency(final Agencia agency){
        LinearLayout llRota = (LinearLayout) getView().findViewById(R.id.llRota);
        TextView tvNomeAgencia = (TextView) getView().findViewById(R.id.tvNomeAgencia);
        TextView tvEnderecoAgencia = (TextView) getView().findViewById(R.id.tvEnderecoAgencia);

        tvNomeAgencia.setText(WordUtils.capitalize(agency.getNome().toLowerCase()) + " " + agency.getAgenciaNumero());
        tvEnderecoAgencia.setText(WordUtils.capitalize(agency.getEndereco().toLowerCase()));

        llRota.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Routing needs GPS per Util.validaGPS, a connection and acceptable connection
                // quality, checked in that order. Each failure shows its own dialog.
                if(Util.validaGPS(getActivity())) {
                    if (Util.isOnline(IntegradorApplication.getContext())) {
                        if (Util.checksConnectionQuality(IntegradorApplication.getContext())) {
                            Util.navigate(getActivity(), agency.getLatitude(),agency.getLongitude());
                        } else {
                            Util.showDialogCustom(activity, getString(R.string.titleConexao), getString(R.string.textConexao));
                        }
                    }else{
                        Util.showDialogCustom(getActivity(), null, "Voc\u00ea n\u00e3o est\u00e1 conectado \u00e0 internet. Verifique sua conex\u00e3o e tente de novo.");
                    }
                }else{
                    Util.showAlertDialog(getActivity());
                }
            }
        });

        llDescAgencia.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ServiceNetworkAgencyActivity.class);
                intent.putExtra("agencia", agency);
                startActivity(intent);

            }
        });

        // Centres the camera on the agency at zoom level 15.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(agency.getLatitude(),agency.getLongitude()), 15));
    }

    @Override
    public void onDestroyView() {
        // Undoes what onCreateView set up: it removes the map fragment from the parent manager,
        // clears the child manager, unregisters the receiver and saves the banner page.
        super.onDestroyView();

        final SupportMapFragment fragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            // A commit can throw once the activity state has been saved. That failure is only
            // logged, so the rest of the teardown still runs.
            try {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            } catch (Exception e) {
                Log.d(HomeFragment.class.toString(),
                        "onDestroyView() - Remove Map error");
            }
        }

        try{
            // Clears the private mChildFragmentManager field of the support Fragment through
            // reflection. Unlike the other steps, a failure here is rethrown as a
            // RuntimeException, which also skips the unregister and the banner save below.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }catch (Exception e){
            throw new RuntimeException(e);
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and printed here.
            activity.unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The banner page index is stored as text under sequencia in the banner_id preferences, so
        // page 2 becomes the string 2. apply writes asynchronously.
        bannerSequencia = String.valueOf(bannerViewPager.getCurrentItem());
        SharedPreferences mPreferences = activity.getSharedPreferences("banner_id",Context.MODE_PRIVATE);

        SharedPreferences.Editor mEditor = mPreferences.edit();

        mEditor.putString("sequencia", bannerSequencia);
        mEditor.apply();

    }

    /**
     * open cheque
     */
    private void openCheque() {
        // Any autofocus answer other than 1 shows the incompatibility dialog. Otherwise, accepted
        // terms open DepositoChequeHomeFragment directly, and unaccepted terms show the notice
        // from showAlertDialog.
        if(CameraManager.get().temAutofoco() != 1){
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
            customAlertDialog.setTitle(R.string.dialog_tit_erro);
            customAlertDialog.setMessage(R.string.dialog_ap_nao_compativel);
            customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            customAlertDialog.show();
            getCode();
        }else{
            if (DepositoChequeGerenciadorTermos.isTermosAceitos())
                activity.switchFragment(new DepositoChequeHomeFragment());
            else
                showAlertDialog();
        }
    }

    /**
     * Shows the deposit notice built from an HTML string resource, with its do-not-show checkbox
     * hidden. The dialog is not cancelable, so only OK closes it, and OK only dismisses it without
     * opening the deposit screen or recording acceptance.
     */
    private void showAlertDialog(){

        Analytics.trackScreen("Deposito_Em_Cheque","Alerta_Capturar Cheque");

        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        final View layout = View.inflate(activity, R.layout.deposito_cheque_aviso, null);
        final TextView tvAviso = (TextView) layout.findViewById(R.id.labelAviso);
        final CheckBox checkDoNotShow = (CheckBox) layout.findViewById(R.id.checkDoNotShow);
        tvAviso.setText(Html.fromHtml(getString(R.string.msg_popup_deposit_check)));
        checkDoNotShow.setVisibility(View.GONE);

        customAlertDialog.setTitle(getString(R.string.msg_popup_deposit_check_title));

        customAlertDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        customAlertDialog.dismiss();
                    }
                });

        customAlertDialog.setCancelable(false);

        customAlertDialog.setView(layout);

        customAlertDialog.show();
    }


    /**
     * Identifies this screen as HOME to FragmentBase.
     */
    @Override
    public FragmentBase.Screen getCode() {
        return FragmentBase.Screen.HOME;
    }

    /**
     * Checks only the GPS provider. LocaleListening adds the network provider check itself.
     */
    private boolean validaGPS(){
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return statusGPS;
    }

    @Override
    public void onStop() {
        // Saves the banner page the same way onDestroyView does. The tracking object exists only
        // if sendReport got as far as creating it.
        super.onStop();

        bannerSequencia = String.valueOf(bannerViewPager.getCurrentItem());
        SharedPreferences mPreferences = activity.getSharedPreferences("banner_id",Context.MODE_PRIVATE);

        SharedPreferences.Editor mEditor = mPreferences.edit();

        mEditor.putString("sequencia", bannerSequencia);
        mEditor.apply();

        if(bradescoTracking != null)
            bradescoTracking.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_ACCOUNT is the request code used when opening AccountNewActivity. Once at least
        // one account exists, the account screen opens. A query failure counts as no accounts and
        // does nothing.
        if(requestCode == AccountNewActivity.REQUEST_ACCOUNT){
            List<Account> list = null;
            try{
                list = new AccountDAO(dh.getConnectionSource()).queryForAll();
            }catch (Exception e){}
            if(list != null && list.size() > 0){
                activity.switchFragment(new AccountFragment());
            }
        }

    }

    /**
     * Receives location-provider changes while registered and repeats the checks of onCreateView
     * on the map panels. It reads the fragment's view field, so it must only run between
     * onCreateView and onDestroyView. When a provider is on, it requests the map again, which
     * re-enters onMapReady.
     */
    public class LocaleListening extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(activity.hasPermission(localizacaoPermission)){
                view.findViewById(R.id.map_error_permission).setVisibility(View.GONE);
                // Either the GPS or the network provider counts here, as in onCreateView. With
                // both off this branch shows the error state.
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (validaGPS() || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                    view.findViewById(R.id.map_header).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.map_header_error).setVisibility(View.GONE);
                    view.findViewById(R.id.map_error).setVisibility(View.GONE);
                    view.findViewById(R.id.map_error).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    mapFragment.getMapAsync(HomeFragment.this);
                }
                else{
                    view.findViewById(R.id.map_header).setVisibility(View.GONE);
                    view.findViewById(R.id.map_header_error).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.map_error).setVisibility(View.VISIBLE);
                }
            }
            else{
                // Without the coarse permission, only the permission panel shows and provider
                // state is not checked.
                view.findViewById(R.id.map_error).setVisibility(View.GONE);
                view.findViewById(R.id.map_error_permission).setVisibility(View.VISIBLE);
            }
        }
    }
}

/*
 * Process-wide application object that holds static access to the context, the instance and the
 * analytics tracker, plus in-memory fields that screens share through getters and setters.
 * onCreate stores the context and instance first, then sets up crash handling, analytics, a remote
 * settings check, key creation and data migration, and finally starts two background threads. The
 * settings flow is chained: getSettingHeader compares the server's Last-Modified header with the
 * stored lastUpdate, getSettingServer downloads the full Settings only when needed, saveSettings
 * stores it as JSON in SharedPreferences, and getSettings reads it back.
 */
package br.com.elnoza.integrador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.telephony.TelephonyManager;
import android.util.Log;

import br.com.elnoza.integrador.account.token.previous.TokenNavigationManager;
import br.com.elnoza.integrador.card.InfosConsultaCodigoPagamento;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.network.listener.NetworkListener;
import br.com.elnoza.integrador.network.request.GsonRequest;
import br.com.elnoza.integrador.network.request.HeaderRequest;
import br.com.elnoza.integrador.partners.InfosBoleto;
import br.com.elnoza.integrador.partners.InfosPartner;
import br.com.elnoza.integrador.ui.UnCaughtException;
import br.com.elnoza.integrador.utils.BradescoEndomarketingUtil;
import br.com.elnoza.integrador.utils.Migration;
import br.com.elnoza.integrador.utils.Settings;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.elnoza.tracking.BradescoTracking;
import br.com.elnoza.tracking.StatusCallback;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.elnoza.tracking.model.ProjectEnum;
import br.com.elnoza.tracking.service.StatusService;
import br.com.quatelio.token.GerenciadorConfig;

import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.github.ajalt.reprint.core.Reprint;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.mopub.mobileads.MoPubConversionTracker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IntegradorApplication extends MultiDexApplication  {

    /**
     * Log tag, equal to the simple class name.
     */
    private static String TAG = IntegradorApplication.class.getSimpleName();
    /**
     * The two device kinds getDeviceType can return; toString gives the readable label, such as
     * "Tablet".
     */
    public enum DeviceType {
        SMARTPHONE("Smartphone"),
        TABLET("Tablet");

        private String value;

        DeviceType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Set by callers and passed into the tracking report in sendReport; null until something sets
     * it.
     */
    private Location location;

    /**
     * This field and the others below are kept only in memory, so they go back to null, false or 0
     * when the process is recreated.
     */
    private String retornoFiltro;
    private Bundle bundleTesteCartoes;
    private File mFile;
    private boolean WalkthroughTrans;
    private InfosPartner infosPartner;
    private InfosConsultaCodigoPagamento infosConsultaCodigoPagamento;
    private InfosBoleto infosBoleto;
    private InfosBoleto stepBoleto;
    private boolean pinSession;
    private boolean sessionTrans;
    private long timeBannerCurrent;
    private long timeDefaultBanners;

    public InfosBoleto getInfosBoleto() {
        return infosBoleto;
    }

    public void setInfosBoleto(InfosBoleto infosBoleto) {
        this.infosBoleto = infosBoleto;
    }

    public InfosPartner getInfosPartner() {
        return infosPartner;
    }

    public void setInfosPartner(InfosPartner infosPartner) {
        this.infosPartner = infosPartner;
    }

    public InfosConsultaCodigoPagamento getInfosConsultaCodigoPagamento() {
        return infosConsultaCodigoPagamento;
    }

    public void setInfosConsultaCodigoPagamento(InfosConsultaCodigoPagamento infosConsultaCodigoPagamento) {
        this.infosConsultaCodigoPagamento = infosConsultaCodigoPagamento;
    }

    public Bundle getBundleTesteCartoes() {
        return bundleTesteCartoes;
    }

    public void setBundleTesteCartoes(Bundle bundleTesteCartoes) {
        this.bundleTesteCartoes = bundleTesteCartoes;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isWalkthroughTrans() {
        return WalkthroughTrans;
    }

    public void setWalkthroughTrans(boolean walkthroughTrans) {
        WalkthroughTrans = walkthroughTrans;
    }

    /**
     * Stays 0 until setIdCampanha is called.
     */
    private int idCampanha;

    /**
     * Assigned in onCreate, so getContext returns null for any code that runs before it.
     */
    private static Context context;
    private static IntegradorApplication instance;
    private static Tracker tracker;
    /**
     * Written by the status callback on a background thread and read by sendReport; it stays false
     * until the service reports the feature as enabled.
     */
    public static boolean endomarketingStatus = false;
    public static boolean cinnectaOn = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files so that classes stored in them can be loaded by onCreate
        // and later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // If any step in this block throws, the message is logged and the steps after it are
        // skipped, but the status check and key-store migration below still run because they sit
        // outside the try.
        try {
            // These must be assigned first, because initTracker, getSettingHeader and Migration
            // reach the context through getContext and getInstance.
            context = getApplicationContext();
            instance = this;
            Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException());
            initTracker();
            getSettingHeader();

            // Keys are created here, before initKeyStoreMigration starts, and under the same alias
            // that KeyStoreMigration.key later encrypts with.
            KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).createKeys(this.getApplicationContext(), "BRAD_KEY_STORE");

            new Migration(getContext()).init();
            TokenNavigationManager.build();

            Reprint.initialize(this);

        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        // Runs on its own thread, so onCreate does not wait for the status service.
        searchEndomarketingStatus();

        // The migration opens the database on a separate thread; it runs at the same time as the
        // status thread, with no ordering between the two.
        initKeyStoreMigration();
    }

    private void initKeyStoreMigration() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                KeyStoreMigration keyStoreMigration = new KeyStoreMigration();
                keyStoreMigration.initMigration(IntegradorApplication.this);
            }
        }).start();
    }

    /**
     * Maps the build flavor to a project: "varejo" becomes CLASSIC, "exclusive" becomes EXCLUSIVE,
     * "prime" becomes PRIME, and any other flavor also becomes CLASSIC. With this build's flavor
     * "varejo", the project sent is CLASSIC.
     */
    private void searchEndomarketingStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                ProjectEnum currentProject;
                if (BuildConfig.FLAVOR.equals("varejo")) {
                    currentProject = ProjectEnum.CLASSIC;
                }else if (BuildConfig.FLAVOR.equals("exclusive")) {
                    currentProject = ProjectEnum.EXCLUSIVE;
                }else if (BuildConfig.FLAVOR.equals("prime")) {
                    currentProject = ProjectEnum.PRIME;
                }else {
                    currentProject = ProjectEnum.CLASSIC;
                }

                StatusService statusService = new StatusService();
                // The callback only sets the shared flag; an error counts the same as disabled and
                // leaves it false.
                statusService.isEndomarketingEnable(new StatusCallback() {
                    @Override
                    public void isEnable() {
                        endomarketingStatus = true;
                    }

                    @Override
                    public void isDisable() {
                        endomarketingStatus = false;
                    }

                    @Override
                    public void error() {
                        endomarketingStatus = false;
                    }
                },currentProject);
            }
        }).start();
    }

    /**
     * Does nothing unless the status flag is true. Otherwise it collects the stored accounts, the
     * number of configured profiles, the video-call and cheque-deposit usage flags and the current
     * location into one report. Any exception is logged, so a failed report never reaches the
     * caller.
     */
    private void sendReport() {
        if (endomarketingStatus) {
            try {
                List<AccountInfo> accs = BradescoEndomarketingUtil.getAllAccs(getContext());
                GerenciadorConfig gerenciadorConfig = GerenciadorConfig.current();
                int amountKeys = gerenciadorConfig.getPerfis().length;
                BradescoTracking bradescoTracking = new BradescoTracking(getContext());
                bradescoTracking.generalReport(getContext().getString(R.string.app_name_id),
                        getContext().getString(R.string.push_project_number),
                        accs,amountKeys,
                        SharedPreferencesUtil.isUserUseVideoCall(getContext()),
                        SharedPreferencesUtil.isUserUseChequeDeposit(getContext()),
                        getInstance().getLocation());
            } catch (Exception e) {
                Log.e("Analytics",e.toString());
            }
        }
    }

    /**
     * Application has no onResume lifecycle callback, so this runs only when other code calls it.
     */
    public void onResume() {
        //Google ads conversion tracking
        googleAdWords();
    }

    /**
     * Synchronized, so concurrent callers create at most one tracker. The Facebook and open-report
     * calls below still run on every call, not only on the first.
     */
    public synchronized Tracker initTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        trackFacebook();
        trackTwitter();
        return tracker;
    }

    /**
     * Any failure is printed and swallowed, so an analytics error cannot stop initTracker.
     */
    private void trackTwitter() {
        try {
            // Twitter
            MoPubConversionTracker mopubConversionTracker = new MoPubConversionTracker();
            mopubConversionTracker.reportAppOpen(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Facebook analytics
    private void trackFacebook() {
        // Any failure is printed and swallowed, so initTracker still returns the tracker.
        try {
            FacebookSdk.sdkInitialize(this);
            AppEventsLogger.activateApp(this, getContext().getString(R.string.facebookId));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return context;
    }

    public static IntegradorApplication getInstance() {
        return instance;
    }

    public static Tracker getTracker(){
        return tracker;
    }

    public int getIdCampanha() {
        return idCampanha;
    }

    public void setIdCampanha(int idCampanha) {
        this.idCampanha = idCampanha;
    }


    /**
     * Reads from SharedPreferences on every call and never returns null; if nothing is stored, it
     * returns a default Settings.
     */
    public static Settings getSettings() {
        return returnSettings();
    }

    /**
     * Runs only when the device is online and the connection-quality check passes; otherwise the
     * cached settings stay as they are for this launch.
     */
    private static void getSettingHeader() {
        if(Util.isOnline(getContext()) && Util.checksConnectionQuality(getContext()) ) {
            HeaderRequest request = new HeaderRequest(Settings.URL_CONFIG, new NetworkListener<Map<String, String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        Log.d(TAG, error.getMessage());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onResponse(Map<String, String> response) {
                    Date headerDate = null;
                    try {
                        String itemHeaderLastModified = response.get("Last-Modified");
                        if (itemHeaderLastModified != null && !itemHeaderLastModified.isEmpty()) {
                            // The pattern matches the HTTP date format, and Locale.US makes
                            // English day and month names parse whatever the device language is.
                            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                            headerDate = sdf.parse(response.get("Last-Modified"));
                        }

                        Date lastUpdate = IntegradorApplication.returnSettings().getLastUpdate();
                        // A download happens when the header time is later than the stored
                        // lastUpdate, or when either date is missing (no header, or settings never
                        // saved). For example, a header one hour later than lastUpdate triggers a
                        // download, while an equal or earlier time does not.
                        if (headerDate != null && lastUpdate != null) {
                            if (headerDate.after(lastUpdate)) {
                                getSettingServer();
                            }
                        } else
                            getSettingServer();


                    } catch (ParseException pex) {
                        // A malformed header date ends up here, so no download happens on this
                        // launch.
                        Log.d(TAG, pex.getMessage());
                    } catch (NullPointerException kex) {
                        Log.d(TAG, String.valueOf(kex.getMessage()));
                    } catch (Exception ex) {
                        Log.d(TAG, String.valueOf(ex.getMessage()));
                    }
                }
            });

            NetworkManager.getInstance(context).addToRequestQueue(request);
        }
    }

    /**
     * Downloads the full Settings as JSON through Gson and saves it on success; an error is logged
     * only when it carries a message.
     */
    private static void getSettingServer(){

        @SuppressWarnings("unchecked")
        GsonRequest<Settings> gsonRequest = new GsonRequest<>(Settings.URL_CONFIG, Settings.class, new NetworkListener<Settings>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.getMessage() != null)
                    Log.d(TAG, error.getMessage());
            }

            @Override
            public void onResponse(Settings settings) {
                saveSettings(settings);
            }
        });

        NetworkManager.getInstance(context).addToRequestQueue(gsonRequest);
    }

    private static void saveSettings(Settings settings) {
        if(settings != null){

            try {
                // Stamps the save with the device's current time, not the header time, so the next
                // check compares the header against the local save moment.
                settings.setLastUpdate(Calendar.getInstance().getTime());
                // The file name is the uppercased Settings.class.toString(), which is "class "
                // plus the full name, followed by "_" and the app_name_id string. The key is
                // Settings.class.toString(). returnSettings must build exactly the same names to
                // find the data.
                SharedPreferences sharedPreferences = IntegradorApplication.getContext().getSharedPreferences(Settings.class.toString().toUpperCase() + "_" + IntegradorApplication.getContext().getString(R.string.app_name_id), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(Settings.class.toString(), new Gson().toJson(settings));
                // apply writes asynchronously, so a read right after this may still see the old
                // value on disk, although the in-memory preferences already hold the new one.
                editor.apply();
            }catch (Exception ex){
                Log.d(TAG,String.valueOf(ex.getMessage()));
            }

        }

    }

    private static Settings returnSettings() {

        Settings returnSettings;
        try {

            SharedPreferences sharedPreferences = IntegradorApplication.getContext().getSharedPreferences(Settings.class.toString().toUpperCase() + "_" + IntegradorApplication.getContext().getString(R.string.app_name_id), Context.MODE_PRIVATE);
            String objectSettings = sharedPreferences.getString(Settings.class.toString(), null);
            // A missing or blank value gives a new Settings; otherwise the stored JSON is
            // deserialized.
            returnSettings = Strings.isNullOrWhite(objectSettings) ? new Settings() : new Gson().fromJson(objectSettings, Settings.class);
        }catch (Exception ex){
            // Any failure, including malformed JSON or a null context, falls back to a default
            // Settings, so callers never get null.
            returnSettings = new Settings();
        }

        return returnSettings;
    }

    /**
     * Returns "version default" if the package lookup fails.
     */
    public String getVersionName() {
        String versionName = "version default";
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps the default value
        }
        return versionName;
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps the default value
        }
        return versionCode;
    }

    /**
     * Needs onCreate to have run, since it uses getInstance. A phone type of PHONE_TYPE_NONE is
     * treated as a tablet and every other type as a smartphone.
     */
    public static DeviceType getDeviceType() {
        TelephonyManager tel = (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? DeviceType.TABLET : DeviceType.SMARTPHONE;
    }

    /**
     * Reports the conversion once per installed version. The stored code defaults to -1, so the
     * first call always reports. For example, with 26 stored and 27 installed, it reports and
     * stores 27, and later calls see 27 > 27 as false and skip.
     */
    private void googleAdWords() {
        //Google ads conversion tracking
        try {
            final PackageInfo packageInfo = IntegradorApplication.getInstance().getPackageManager().getPackageInfo(
                    IntegradorApplication.getInstance().getPackageName(), 0);
            final int currentAppVersion = packageInfo.versionCode;
            final int lastRecordedAppVersion = getSharedPreferences("marketing_2131296437", MODE_PRIVATE)
                    .getInt(Settings.getLastRecordedAppVersion(), -1);
            if (currentAppVersion > lastRecordedAppVersion) {
                // report conversion
                AdWordsConversionReporter.reportWithConversionId(
                        getApplicationContext(),
                        "idTracker",
                        getString(R.string.remarketingAccountId),
                        "0", true);

                // save version code
                final SharedPreferences.Editor editor = getSharedPreferences("marketing_2131296437", MODE_PRIVATE)
                        .edit();
                editor.putInt(Settings.getLastRecordedAppVersion(),
                        currentAppVersion);
                editor.apply();
            }
        } catch (Exception e) {
            // Any failure, including a failed report, is only logged; the version is not stored in
            // that case, so the next call tries again.
            Log.w("MyApp", String.valueOf(e.getMessage()));
        }
    }

    public static String getPushProjectNumber() {
        // Reads the string resource on each call; it needs the static context set in onCreate.
        return getContext().getString(R.string.push_project_number);
    }

    /**
     * Getter para o retorno do filtro de transacoes
     */
    public String getRetornoFiltro() {
        return retornoFiltro;
    }

    public void setRetornoFiltro(String retornoFiltro) {
        this.retornoFiltro = retornoFiltro;
    }

    public File getmFile() {
        return mFile;
    }

    public void setmFile(File mFile) {
        this.mFile = mFile;
    }

    public boolean isPinSession() {
        return pinSession;
    }

    public void setPinSession(boolean pinSession) {
        this.pinSession = pinSession;
    }

    public boolean isSessionTrans() {
        return sessionTrans;
    }

    public void setSessionTrans(boolean sessionTrans) {
        this.sessionTrans = sessionTrans;
    }

    public long getTimeBannerCurrent() {
        return timeBannerCurrent;
    }

    public void setTimeBannerCurrent(long timeBannerCurrent) {
        this.timeBannerCurrent = timeBannerCurrent;
    }

    public long getTimeDefaultBanners() {
        return timeDefaultBanners;
    }

    public void setTimeDefaultBanners(long timeDefaultBanners) {
        this.timeDefaultBanners = timeDefaultBanners;
    }

    public InfosBoleto getStepBoleto() {
        return stepBoleto;
    }

    public void setStepBoleto(InfosBoleto stepBoleto) {
        this.stepBoleto = stepBoleto;
    }
}

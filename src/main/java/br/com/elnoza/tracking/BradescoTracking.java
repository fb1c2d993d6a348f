/*
 * Public entry point of the tracking library. Building it starts activity recognition at once.
 * Each report method returns immediately and finishes on an AsyncTask background thread: it builds
 * a Config from its arguments, asks DependeciesController for a TrackReport holding device data,
 * attaches the last activity saved in shared preferences and hands the report to the analytics
 * service. The context given to the constructor is used by every one of these steps, so it must
 * stay valid while tasks are pending.
 */
package br.com.elnoza.tracking;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import br.com.elnoza.tracking.controller.DependeciesController;
import br.com.elnoza.tracking.controller.RecognitionController;
import br.com.elnoza.tracking.model.AccountInfo;
import br.com.elnoza.tracking.model.Config;
import br.com.elnoza.tracking.model.Navigation;
import br.com.elnoza.tracking.model.Recognition;
import br.com.elnoza.tracking.model.TrackReport;
import br.com.elnoza.tracking.model.UserAppInfo;
import br.com.elnoza.tracking.service.BradescoAnalyticsService;
import br.com.elnoza.tracking.service.PushNotificationService;
import br.com.elnoza.tracking.util.Constants;
import br.com.elnoza.tracking.util.SharedPreferencesUtil;

import java.util.List;

public class BradescoTracking implements IBradescoTracking{
    private final Context mContext;
    /**
     * Created once in the constructor and reused by every report task, so all submissions go
     * through this one service instance.
     */
    private BradescoAnalyticsService mBradescoService;
    private PushNotificationService pushService;
    /**
     * Created in the constructor, and its own constructor already connects the Google API client
     * and registers the activity receiver; onStop is what disconnects it.
     */
    private RecognitionController mRecognitionController;

    public BradescoTracking(Context context) {
        this.mContext = context;
        mBradescoService = new BradescoAnalyticsService(context);
        mRecognitionController = new RecognitionController(context);

    }

    @Override
    public void onStop() {
        if (mRecognitionController != null) {
            mRecognitionController.onStop();
        }
    }


    /**
     * Arguments are final so the anonymous task can read them later; accountInfo goes into the
     * Navigation part, while url and useFingerPrint are written straight onto the report.
     */
    public void navigationReport(final String appName,
                                 final String projectId,
                                 final List<AccountInfo> registredAccounts,
                                 final int amountRegistredTokens,
                                 final boolean useVideoCall,
                                 final boolean useDepositCheck,
                                 final AccountInfo accountInfo,
                                 final boolean useFingerPrint,
                                 final String url,
                                 final Location location) {
        // The build-and-submit work runs off the UI thread because fetching the push token blocks;
        // the task returns null and nothing runs afterwards on the UI thread.
        new AsyncTask<String, Integer, String>(){
            @Override
            protected String doInBackground(String... params) {
                UserAppInfo userAppInfo = new UserAppInfo(
                        amountRegistredTokens,
                        useVideoCall,
                        useDepositCheck,
                        registredAccounts
                );
                Navigation navigation = new Navigation();
                navigation.setAccountInfo(accountInfo);

                Config config = new Config(
                        appName,
                        projectId,
                        0,
                        false,
                        userAppInfo,
                        navigation,
                        url
                );

                // getReportInstance fills in device data, user app info, navigation and url from
                // this Config; the two setters below then overwrite the url and fingerprint values
                // it copied.
                DependeciesController dependeciesController = new DependeciesController(mContext, config, location);
                TrackReport trackReport = dependeciesController.getReportInstance();
                trackReport.setUrl(url);
                trackReport.setUseFingerPrint(useFingerPrint);

                SharedPreferencesUtil.getLastRecognition(mContext);
                // The stored value is the last activity written by RecognitionController's
                // receiver; if none has arrived yet, whatever default the preferences helper
                // returns is used.
                Recognition recognition = new Recognition(Constants.getActivityEnum(SharedPreferencesUtil.getLastRecognition(mContext)));
                trackReport.setRecognition(recognition);


                mBradescoService.submitReport(trackReport);
                return null;
            }
        }.execute();
    }

    /**
     * Same flow as navigationReport, but the Config has no Navigation and no url, so the report's
     * navigation info and url end up null, and the fingerprint flag is the one copied from Config.
     */
    public void generalReport(final String appName,
                              final String projectId,
                              final List<AccountInfo> registredAccounts,
                              final int amountRegistredTokens,
                              final boolean useVideoCall,
                              final boolean useDepositCheck,
                              final Location location) {
        new AsyncTask<String, Integer, String>(){
            @Override
            protected String doInBackground(String... params) {
                UserAppInfo userAppInfo = new UserAppInfo(
                        amountRegistredTokens,
                        useVideoCall,
                        useDepositCheck,
                        registredAccounts
                );
                Config config = new Config(
                        appName,
                        projectId,
                        0,
                        false,
                        userAppInfo,
                        null,
                        null
                );

                DependeciesController dependeciesController = new DependeciesController(mContext, config, location);
                TrackReport trackReport = dependeciesController.getReportInstance();

                SharedPreferencesUtil.getLastRecognition(mContext);
                Recognition recognition = new Recognition(Constants.getActivityEnum(SharedPreferencesUtil.getLastRecognition(mContext)));
                trackReport.setRecognition(recognition);

                mBradescoService.submitReport(trackReport);
                return null;
            }
        }.execute();
    }

    /**
     * Each call creates a new push service on the background thread and stores it in the field,
     * replacing the previous one; the account list must not be null.
     */
    public void acceptedPushNotification(final boolean status, @NonNull final List<AccountInfo> listAccount) {
        new AsyncTask<String, Integer, String>(){

            @Override
            protected String doInBackground(String... params) {
                pushService = new PushNotificationService(mContext);
                pushService.acceptedPushNotification(status, listAccount);

                return null;
            }
        }.execute();
    }

}

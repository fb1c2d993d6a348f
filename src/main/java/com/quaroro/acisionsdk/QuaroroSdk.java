package com.quaroro.acisionsdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaroro.acisionsdk.authentication.impl.Authenticate;
import com.quaroro.acisionsdk.authentication.impl.AuthenticationCallbacks;
import com.quaroro.acisionsdk.authentication.impl.AuthenticationFailureDataImpl;
import com.quaroro.acisionsdk.contacts.Contacts;
import com.quaroro.acisionsdk.contacts.impl.ContactsImpl;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NDK;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.impl.GroupChatImpl;
import com.quaroro.acisionsdk.messaging.impl.MessagingImpl;
import com.quaroro.acisionsdk.presence.Presence;
import com.quaroro.acisionsdk.presence.impl.PresenceImpl;
import com.quaroro.acisionsdk.rpc.impl.Rpc;
import com.quaroro.acisionsdk.rpc.impl.RpcImpl;
import com.quaroro.acisionsdk.webrtc.Webrtc;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton instance of the QuaroroSDK library.
 *
 * The QuaroroSdk instance represents a connection to the Quaroro infrastructure, and provides access
 * to its services.
 *
 */
public class QuaroroSdk {
    /**
     * Tag used to identify log messages
     */
    private static final String TAG = "ASDK-QuaroroSdk";

    /**
     * The SDK's configuration
     */
    private QuaroroSdkConfiguration configuration;

    /**
     * The SDK's callback handlers
     */
    private QuaroroSdkCallbacks callbackHandlers;

    /**
     * JSONObject storing the server bootstrap configuration
     */
    private JSONObject serverConfiguration;

    /**
     * A map containing references to the capability specific classes once they have been loaded
     */
    private Map<String, QuaroroSdkInterface> interfaces = new HashMap<String, QuaroroSdkInterface>();

    /**
     * A timer used for refreshing the token / bootstrap. Null if not in use.
     */
    private Timer refreshTimer = null;

    /**
     * A flag to guard against reporting the ready state multiple times
     */
    private boolean allReady = false;

    /**
     * Number of interfaces still to report disconnection, used to ensure the SDK always waits for
     * all interfaces to report disconnection before running cleanup.
     */
    private final AtomicInteger disconnectPending = new AtomicInteger(0);

    /**
     * Handle to the application's context
     */
    private final Context applicationContext;

    /**
     * Current network status
     */
    private NetworkStatus networkStatus;

    /**
     * Non-null only while connectivity changes are being monitored.
     */
    private ConnectionMonitor mConnectionReceiver = null;

    /**
     * Has the SDK been initialised?
     */
    private volatile boolean initialised = false;

    /**
     * The GCM registration obtained from Google (or null if none)
     */
    private String gcmRegId = null;

    /**
     * null when no Application was available for lifecycle callbacks.
     */
    private final ApplicationStateNotifier appStateNotifier;

    /**
     * The action to be run when the SDK has been disconnected
     */
    private FutureTask<Void> disconnectAction;

    /**
     * Has the SDK disconnected?
     */
    private boolean disconnected = false;

    /**
     * The persistent UUID assigned to this device
     */
    private UUID deviceUuid;
    private Authenticate quaroroSdkAuthenticate;

    /**
     * Local receiver for push notifications, non-null only while registered.
     */
    private BroadcastReceiver gcmReceiver = null;

    /**
     * Get the SDK version
     *
     * @return String
     * The SDK version
     */
    @SuppressWarnings("unused")
    public static String getVersion() {
        return "1.5.2";
    }

    /**
     * Enumeration of possible types of network connection
     */
    public enum NetworkStatus {
        /** Unknown network status */
        UNKNOWN,
        /** No connection */
        NONE,
        /** Connected via Wi-Fi */
        WIFI,
        /** Connected via a mobile network */
        MOBILE_DATA
    }

    /**
     * QuaroroSdk constructor
     *
     * @param appConfiguration
     * QuaroroSdkConfiguration object containing configuration parameters for the SDK..
     * @param appCallbacks
     * QuaroroSdkCallbacks object containing callback notifications from the SDK.
     */
    public QuaroroSdk(QuaroroSdkConfiguration appConfiguration,
                      QuaroroSdkCallbacks appCallbacks) {
        this(appConfiguration, appCallbacks, true);
    }

    /**
     * startup false builds the object without monitoring the network or authenticating.
     */
    @SuppressWarnings("WeakerAccess")
    protected QuaroroSdk(QuaroroSdkConfiguration appConfiguration,
                      QuaroroSdkCallbacks appCallbacks,
                  boolean startup) {
        // Only one thread at a time
        synchronized (QuaroroSdk.class) {
            Log.i(TAG, String.format("QuaroroSDK version %s starting", getVersion()));

            // Check the native interface version
            NDK.checkInterfaceVersion();

            configuration = appConfiguration;

            if (appCallbacks != null) {
                callbackHandlers = appCallbacks;
            } else {
                callbackHandlers = new QuaroroSdkCallbacks();
            }

            serverConfiguration = new JSONObject();
            networkStatus = NetworkStatus.UNKNOWN;

            if (appConfiguration.getApplication() != null) {
                applicationContext = appConfiguration.getApplication().getApplicationContext();
            } else {
                applicationContext = null;
            }
            // The application is required. Without it nothing below can use the context, so
            // construction fails here.
            if ( applicationContext == null ) {
                Log.e(TAG, "Application context cannot be obtained.");
                throw new IllegalArgumentException("QuaroroSdkConfiguration property application must be set.");
            }

            // This code still allows us to call the public constructor multiple times,
            // which will reset the currently running instance. Ensure that users are aware of this
            // and only call the constructor once :)
            synchronized (Util.QUARORO_SDKS) {
                // Any instance already running is removed from the shared list and disconnected
                // before this one is added, so the list holds at most this instance.
                for (Iterator<QuaroroSdk> iterator = Util.QUARORO_SDKS.iterator();
                     iterator.hasNext(); ){
                    QuaroroSdk oldSdk = iterator.next();
                    iterator.remove();
                    Log.e(TAG, "SDK Shutdown forced as only one SDK can be used in an app");
                    oldSdk.disconnect();
                }
                Util.QUARORO_SDKS.add(this);
            }

            // Ensure the websocket handler is set up
            WebsocketHandler.initialise(applicationContext);

            // Obtain the device's UUID
            deviceUuid = getDeviceUUID();

            // With startup false, neither network monitoring nor authentication starts, so
            // networkStatus stays UNKNOWN and no interfaces are created.
            if (startup) {
                // Must come before authenticate(). It sets networkStatus from the real
                // connectivity, and usableInternetConnection tests that value.
                startMonitoringConnection();

                authenticate();
            }

            Application application = appConfiguration.getApplication();
            if (application != null) {
                appStateNotifier = new ApplicationStateNotifier(application);
                appStateNotifier.registerForActivityLifecycleCallbacks();
            } else {
                appStateNotifier = null;
            }
        }
    }

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private void registerForGcm() {
        // GCM registration is only needed in certain circumstances
        //
        // Firstly, if there is an explicitly configured token provided. We use it and do not
        // register for GCM
        if (configuration.getGcmToken() != null) {
            // An explicitly configured token takes priority over registration and over any Play
            // Services check.
            gcmRegId = configuration.getGcmToken();
            finishedRegisterForGcm();
        } else {
            // Otherwise, if this is a persistent application which stays connected in the background ...
            if (configuration.getPersistent() &&
                    configuration.getPersistentInBackground()) {
                // then GCM is not needed, so we do not register
                finishedRegisterForGcm();
            } else {
                // If we are here, this is one of:
                //  - a transient application
                //  - a remotely persistent application which does not wish to be woken for VoIP
                // In either case, if push is supported, we need to register for GCM

                // If both an Application ARN and a GCM project ID have not been provided,
                // then we log a warning and continue without registering for GCM
                //
                // The Application ARN identifies the specific application to the Quaroro platform,
                // and the project ID is used by Google to identify which project created the app
                String appArn = (String)serverConfiguration.opt("googleApplicationArn");
                String projectId = (String)serverConfiguration.opt("googleProjectId");
                if ((appArn == null) || (projectId == null)) {
                    Log.w(TAG, "Non-persistent configuration without app arn or project ID");
                    finishedRegisterForGcm();
                } else {
                    // Make sure that Google Play Services is running
                    if (checkPlayServices()) {
                        // Create the broadcast receiver to receive GCM notifications when the app
                        // is in the foreground to handle immediately
                        Log.i(TAG, "Configuring local broadcast listener for push notifications");
                        IntentFilter filter = new IntentFilter("GCM_MESSAGE_RECEIVED");
                        // Pushes delivered while the app is running arrive through this local
                        // broadcast and go to the app callback first.
                        gcmReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, final Intent intent) {
                                // Log that the push notification has been receive
                                Log.i(TAG, "Push notification broadcast received");

                                // Notify the app of the push notification and pass the content.
                                // If the application returns true, then the SDK will try to handle the notification itself
                                if (Util.doCallbackReturn(TAG, false, new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() throws Exception {
                                        return callbackHandlers.onNotification(QuaroroSdk.this, intent.getExtras());
                                    }
                                })) {
                                    pushNotificationReceived(intent.getExtras());
                                }
                            }
                        };
                        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(gcmReceiver, filter);

                        // Check if we already have a registration ID
                        String storedId = getStoredGcmRegistrationId();
                        // If we don't have one
                        if (storedId == null || storedId.isEmpty()) {
                            // Then perform the GCM registration
                            registerForGcmInBackground(projectId);
                        } else {
                            // We already have a registration, so store it ...
                            gcmRegId = storedId;

                            // ... and continue
                            finishedRegisterForGcm();
                        }
                    } else {
                        // No Google Play services, so continue
                        finishedRegisterForGcm();
                    }
                }
            }
        }
    }

    private void registerForGcmInBackground(final String projectId) {
        // Fallback for a slow or hung GCM token request: after 10 seconds the SDK carries on
        // without waiting, so the interfaces may be built with a null gcmRegId. Whichever of this
        // timer or the background task calls finishedRegisterForGcm first wins; the later call
        // does nothing because of the initialised guard.
        final Timer timer = new Timer("ASDK-QuaroroSdk-GCMRefresh");
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               finishedRegisterForGcm();
                           }
                       }, TimeUnit.SECONDS.toMillis(10)
        );
        // getToken blocks on the network, so it runs off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String regid;
                try {
                    InstanceID instanceID = InstanceID.getInstance(applicationContext);
                    regid = instanceID.getToken(projectId, "GCM");
                    Log.i(TAG, "Device registered for GCM push notifications");
                    storeRegistrationId(regid);
                    // Written from the AsyncTask thread. If the 10 second timer has already fired,
                    // the interfaces were created with the earlier null value and do not see this
                    // id.
                    gcmRegId = regid;

                } catch (IOException ex) {
                    Log.w(TAG, String.format("Failed to register for GCM (%s)", ex.getMessage()));
                } finally {
                    // Runs on success and on IOException alike. Cancelling the timer stops the 10
                    // second fallback, and finishedRegisterForGcm is called here in every case, so
                    // start-up never stalls on GCM.
                    timer.cancel();

                    finishedRegisterForGcm();
                }
                return null;
            }
        }.execute();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();

        int resultCode = gaa.isGooglePlayServicesAvailable(applicationContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Google Play Services shows the user a system notification that can resolve the
            // problem. GCM is then skipped for this run.
            gaa.showErrorNotification(applicationContext, resultCode);

            return false;
        }

        return true;
    }

    private synchronized void finishedRegisterForGcm() {
        // Single-shot guard. Three paths can reach this method (direct call, the fallback timer
        // and the background registration), but interface start-up must happen only once.
        if (!initialised) {
            initialised = true;

            // Check for any configuration conflict
            checkPersistentConnectionConfiguration();

            initialiseInterfaces();
        }
    }

    private String getStoredGcmRegistrationId() {
        SharedPreferences prefs = getGCMPreferences();
        String regId;
        regId = prefs.getString(PROPERTY_REG_ID, "");
        if (regId == null || regId.length() == 0) {
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return "";
        }

        Log.i(TAG, "Found stored GCM reg");
        return regId;
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; this runs on the AsyncTask thread, not the main thread.
        editor.commit();
    }

    private SharedPreferences getGCMPreferences() {
        return applicationContext.getSharedPreferences(applicationContext.getClass().getSimpleName(),
                                                       Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager()
                                                        .getPackageInfo(applicationContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so the checked exception becomes an unchecked
            // one.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Authenticate
     *
     * This function initialises the authentication process
     */
    protected void authenticate() {
        if (!usableInternetConnection()) {
            Log.e(TAG, "Cannot authenticate as no usable internet connection");

            // With no usable network the SDK goes straight to disconnection, with no
            // authentication attempt.
            doDisconnect(new Runnable() {
                public void run() {
                    callbackHandlers.onNoUsableInternet(QuaroroSdk.this);
                }
            }, new Runnable() {
                public void run() {
                    callbackHandlers.onDisconnected(QuaroroSdk.this);
                }
            });
        } else {
            // Whether a refresh token is already held is fixed here, before authentication starts.
            final boolean refreshToken = serverConfiguration.has("refreshToken");
            AuthenticationCallbacks c = new AuthenticationCallbacks(refreshToken) {
                @Override
                public void onSuccess(JSONObject bootstrap) {
                    // Merges the bootstrap into the existing serverConfiguration instead of
                    // replacing it. The same object is passed to Authenticate and to every
                    // interface, so they all see refreshed values. Keys missing from a refresh
                    // keep their earlier values.
                    for (Iterator<?> iter = bootstrap.keys(); iter.hasNext(); ) {
                        String key = (String) iter.next();
                        try {
                            serverConfiguration.put(key, bootstrap.get(key));
                        } catch (JSONException e) {
                            /* Do nothing */
                        }
                    }
                    // ttl is in seconds and must be present as an integer; a null here cannot be
                    // unboxed. Example: ttl 3600 gives a delay of 3,600,000 ms, one hour. The
                    // product is int arithmetic, so only ttl values up to 2,147,483 seconds fit.
                    Integer timeout = (Integer) serverConfiguration.opt("ttl");

                    // Only one refresh may be pending. The old timer is cancelled before a new one
                    // takes its place, so repeated refreshes do not stack up.
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }
                    refreshTimer = new Timer("ASDK-QuaroroSdk-AuthRefresh");
                    refreshTimer.schedule(new TimerTask() {
                                               @Override
                                               public void run() {
                                                   refreshTimerFired();
                                               }
                                           }, timeout * 1000
                    );

                    // initialised is still false only before the first successful authentication.
                    // Later successes are token refreshes and only push the new credentials to the
                    // loaded interfaces.
                    if (!initialised) {
                        if (serverConfiguration.has("refreshToken")) {
                            // Once the server has issued a refresh token, the password is dropped
                            // and later refreshes rely on the token.
                            configuration.setPassword(null);
                        }
                        // The bootstrap carries credentials, so it is not logged
                        Log.d(TAG, "Authentication successful");

                        registerForGcm();
                    } else {
                        Log.d(TAG, "Refresh successful");
                        updateCredentials();
                    }
                }

                @Override
                public void onFailure(final String interactiveUrl) {
                    if (interactiveUrl == null) {
                        Log.d(TAG, "Authentication failure");
                    } else {
                        Log.d(TAG, "Authentication failure; auth URL provided");
                    }
                    final AuthenticationFailureDataImpl data = new AuthenticationFailureDataImpl(interactiveUrl);

                    doDisconnect(new Runnable() {
                        public void run() {
                            callbackHandlers.onAuthenticationFailure(QuaroroSdk.this,
                                                                     data);
                        }
                    }, new Runnable() {
                        public void run() {
                            callbackHandlers.onDisconnected(QuaroroSdk.this);
                        }
                    });
                }
            };
            quaroroSdkAuthenticate = makeAuthenticate(configuration, serverConfiguration, c);
        }
    }

    /**
     * Checks that the remote client configuration is not conflicting with serverside configuration
     */
    private void checkPersistentConnectionConfiguration() {
        if (!configuration.getPersistentInBackground()) {
            try {
                // Background persistence is forced on when the server forbids VoIP push, when
                // there is no GCM id, or when a key is missing. A missing key makes org.json
                // getBoolean or getString throw, which leads to the catch below.
                if (!serverConfiguration.getBoolean("voipPushNotificationPermitted")) {
                    configuration.setPersistentInBackground(true);
                } else if ((applicationContext == null)
                        || (serverConfiguration.getString("googleApplicationArn") == null)
                        || (gcmRegId == null)) {
                    configuration.setPersistentInBackground(true);
                }
            } catch (JSONException e) {
                configuration.setPersistentInBackground(true);
            }
        }
    }

    /**
     * Protected factory. A subclass can provide a different Authenticate, which together with the
     * protected constructor lets start-up be controlled.
     */
    protected Authenticate makeAuthenticate(QuaroroSdkConfiguration configuration, JSONObject serverConfiguration, AuthenticationCallbacks c) {
        return new Authenticate(configuration, serverConfiguration, c);
    }

    /**
     * Disconnect from the Quaroro service
     */
    public void disconnect() {
        Log.i(TAG, "SDK Shutdown requested");

        doDisconnect(new Runnable() {
            public void run() {
                callbackHandlers.onDisconnected(QuaroroSdk.this);
            }
        });
    }

    private void doDisconnect(final Runnable... callbackRunnables) {
        // doDisconnect is idempotent. After the first call, later requests and their callbacks are
        // dropped, including a second failure reported during shutdown.
        if (disconnected) {
            Log.d(TAG, "Already disconnected");
        } else {
            disconnected = true;

            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = null;
            stopMonitoringConnection();

            if (gcmReceiver != null) {
                LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(gcmReceiver);
                gcmReceiver = null;
            }

            if (appStateNotifier != null) {
                appStateNotifier.unregisterForActivityLifecycleCallbacks();
            }

            // Prepare the disconnect action. This will close the websocket connection
            // and signal the user.
            //
            // We don't run this here as we need to wait for all of the interfaces to disconnect
            // before running it to maintain correct sequence of events
            disconnectAction = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Cleaning up SDK");

                    WebsocketHandler.closeSync();

                    synchronized (Util.QUARORO_SDKS) {
                        Util.QUARORO_SDKS.remove(QuaroroSdk.this);
                    }

                    Log.d(TAG, "Notifying application");
                    // Callbacks run in the order they were passed, for example onNoUsableInternet
                    // before onDisconnected, on the main thread as the others: this executor has
                    // just been shut down, and a new QuaroroSdk can't be built on it.
                    for (final Runnable callbackRunnable : callbackRunnables) {
                        WebsocketHandler.runOnUiThread(new Runnable() {
                            public void run() {
                                Util.doCallback(TAG, callbackRunnable);
                            }
                        });
                    }
                }
            }, null);

            // Only call disconnect on each interface if it still requires it, and only run the
            // final cleanup action when all interfaces have disconnected
            if (disconnectPending.get() == 0) {
                Log.d(TAG, "No interfaces to disconnect, running cleanup");

                WebsocketHandler.getExecutor().submit(disconnectAction);
            } else {
                // Upper bound on waiting for the interfaces. If any interface never reports
                // disconnected, cleanup still runs after 10 seconds.
                WebsocketHandler.getExecutor().schedule(disconnectAction, 10, TimeUnit.SECONDS);

                if (interfaces != null) {
                    for (String key : interfaces.keySet()) {
                        if (interfaces.get(key) != null) {
                            Log.d(TAG, String.format("Disconnecting %s", key));

                            interfaces.get(key).disconnect();
                        }
                    }
                }
            }
        }
    }

    private void refreshTimerFired() {
        Log.d(TAG, "Refresh timer has fired.");
        authenticate();
    }

    /**
     * Initialise interfaces
     *
     * This function initialised the interface modules
     */
    private void initialiseInterfaces() {
        interfaces.put("webrtc", WebrtcImpl.getInstance(deviceUuid, gcmRegId, getDeviceAddressImpl()));
        interfaces.put("messaging", new MessagingImpl(deviceUuid, gcmRegId, getDeviceAddressImpl()));
        interfaces.put("groupchat", new GroupChatImpl(new NetworkInterface()));
        interfaces.put("contacts", new ContactsImpl());
        interfaces.put("presence",
                new PresenceImpl(new NetworkInterface(), deviceUuid));
        interfaces.put("rpc", new RpcImpl());

        // Set before any init call because an interface may report disconnected while the loop is
        // still running. With the six interfaces above the counter starts at 6.
        disconnectPending.set(interfaces.size());

        for (Map.Entry<String, QuaroroSdkInterface> entry : interfaces.entrySet()) {
            final String ifaceName = entry.getKey();

            InterfaceCallbacks ifaceCallbacks = new InterfaceCallbacks() {
                public void onReady() {
                    Log.v(TAG, String.format("Interface %s reports ready", ifaceName));

                    checkInterfaces();
                }

                // An error from any single interface shuts down the whole SDK.
                public void onError() {
                    Log.v(TAG, String.format("Interface %s reports error", ifaceName));

                    // We have detected an error from the specified interface, which we will now
                    // treat as a disconnection
                    disconnect();
                }

                public void onDisconnected() {
                    Log.v(TAG, String.format("Interface %s reports disconnected", ifaceName));
                    // Cleanup is submitted only when the last interface reports. Each interface is
                    // expected to report disconnected exactly once, or the count will not reach
                    // zero on its own.
                    int remaining = disconnectPending.decrementAndGet();
                    if (remaining == 0) {
                        Log.d(TAG, "All interfaces report disconnection, running cleanup");

                        try {
                            WebsocketHandler.getExecutor().submit(disconnectAction);
                        } catch (RejectedExecutionException e) {
                            // The disconnection action has already been triggered (i.e. app timeout)
                            // so this can be ignored
                            Log.d(TAG, "SDK cleanup already run", e);
                        }
                    } else {
                        Log.d(TAG, String.format("Waiting for %d interfaces to disconnect", remaining));
                    }
                }
            };

            // Load the specified interface
            entry.getValue().init(interfaces, configuration, serverConfiguration, networkStatus, ifaceCallbacks);
        }

        // Check if interfaces are ready (in case they are complete already)
        checkInterfaces();
    }

    /**
     * checkInterfaces
     *
     * This function loops across the interfaces to determine if the SDK is ready to signal the call-back.
     */
    private void checkInterfaces() {
        // allReady makes sure onConnected is delivered only once. The loop returns on the first
        // interface that is not ready; an empty map counts as ready.
        if (!allReady) {
            boolean ready = true;
            if (interfaces != null) {
                for ( String key : interfaces.keySet() ) {
                    ready = interfaces.get(key).isReady();
                    if ( !ready ) return;
                }
            }

            allReady = true;
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbackHandlers.onConnected(QuaroroSdk.this);
                }
            });
        }
    }

    /**
     * updateCredentials
     *
     * This comprises an internal private method that will broadcast credential refresh
     * to the individual modules which are registered.
     */
    private void updateCredentials() {
        if (interfaces != null) {
            for ( String key : interfaces.keySet() ) {
                interfaces.get(key).updateCredentials(serverConfiguration);
            }
        }
    }

    /**
     * getInterface
     *
     * This function validates the call to ensure that
     * the relevant capability was loaded.
     *
     * @param interfaceName
     * 							Name of the interface to locate.
     * @return QuaroroSdkInterface Instance of the capability requested.
     */
    private QuaroroSdkInterface getInterface(String interfaceName) {
        QuaroroSdkInterface result = null;

        if (interfaces == null) {
            Log.w(TAG, "SDK not initialised");
        } else {
            // Find the relevant interface
            result = interfaces.get(interfaceName);

            // If no interface could be found to deal with the application request, log and return
            if (result == null) {
                Log.w(TAG, String.format("Module %s not loaded", interfaceName));
            } else if (!result.isReady()) {
                Log.w(TAG, String.format("Module %s not ready", interfaceName));
                result = null;
            }
        }
        return result;
    }

    /**
     * Get reference to the Messaging Interface, providing access to all messaging functionality.
     *
     * @return     The Messaging interface class or null if messaging not enabled.
     */
    public Messaging getMessaging() {
        return (Messaging)getInterface("messaging");
    }

    /**
     * Get reference to the GroupChat interface, providing access to all GroupChat functions, such as creating, querying
     * and inviting users to groups.
     *
     * @return  The GroupChat interface or null if group chat functionality is not enabled.
     */
    public GroupChat getGroupChat() {
        return (GroupChat)getInterface("groupchat");
    }

    /**
     * Get reference to the Contacts Interface, providing access to all contacts functionality.
     *
     * @return     The Contacts interface class or null if contacts not enabled.
     */
    public Contacts getContacts() {
        return (Contacts)getInterface("contacts");
    }

    /**
     * Get reference to the Webrtc Interface, enabling RTC sessions to be established.
     *
     * @return     The Webrtc interface class or null if not enabled.
     */
    public Webrtc getWebrtc() {
        return (Webrtc)getInterface("webrtc");
    }

    /**
     * Get a reference to the RPC Interface, providing access RPC capabilities.
     *
     * @return     The RPC interface class or null if RPC not enabled.
     */
    public Rpc getRpc() {
        return (Rpc)getInterface("rpc");
    }

    /**
     * null until every interface has reported ready.
     */
    public String getAddress() {
        // Return nothing if not authenticated
        return (!allReady) ? null : (String)serverConfiguration.opt("primaryAddress");
    }

    public String getDeviceAddress() {
        // Return nothing if not authenticated
        return (!allReady) ? null : getDeviceAddressImpl();
    }

    private String getDeviceAddressImpl() {
        // Example: primaryAddress "user@domain" gives "user@domain;gr=urn:uuid:" followed by the
        // device UUID.
        return serverConfiguration.opt("primaryAddress") + ";gr=urn:uuid:" + deviceUuid;
    }

    public String getDefaultDomain() {
        // Return nothing if not authenticated
        return (!allReady) ? null : serverConfiguration.optString("defaultDomain");
    }

    public String userAddressFromAddress(String address) {
        // Keeps the text before the first ';'. Example: "user@domain;gr=urn:uuid:x" gives
        // "user@domain"; an address without ';' is returned unchanged.
        return address.split(";")[0];
    }

    /**
     * Get the appConfig.
     *
     * @return     A String containing the appconfiguration details.
     */
    public String getAppConfig() {
        // Also null when the configuration has no appConfig key.
        return (allReady) ? serverConfiguration.optString("appConfig", null) : null;
    }

    /**
     * To be invoked once a GCM push notification has been received.
     *
     * Notifies the WebRTC and messaging modules of the notification.
     *
     * @param notification The push notification data received.
     */
    public void pushNotificationReceived(Bundle notification) {
        Webrtc webRtc = getWebrtc();
        // getWebrtc and getMessaging return null until the module is ready, so a push that arrives
        // earlier is dropped for that module.
        if (webRtc != null && webRtc instanceof WebrtcImpl) {
            WebrtcImpl webRtcImpl = (WebrtcImpl) webRtc;
            webRtcImpl.receivedPushNotification();
        }

        Messaging messaging = getMessaging();
        if (messaging != null && messaging instanceof MessagingImpl) {
            MessagingImpl messagingImpl = (MessagingImpl) messaging;
            messagingImpl.receivedPushNotification();
        }
    }

    /**
     * The Network status has changed or been initialised. Check to see if we need to inform the SDK modules.
     *
     */
    private void checkNetwork() {
        NetworkStatus oldNetworkStatus = networkStatus;

        this.checkNetworkStatus();

        // Modules and the app are told only about real changes. The first check always differs
        // from UNKNOWN, so the app gets an initial status callback.
        if (oldNetworkStatus != networkStatus) {
            // Only pass on network changes while authenticated
            if (interfaces != null) {
                for (String key: interfaces.keySet()) {
                    if (interfaces.get(key) != null) {
                        interfaces.get(key).networkStatusChange(networkStatus);
                    }
                }
            }

            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbackHandlers.onNetworkStatusChange(QuaroroSdk.this, networkStatus);
                }
            });
        }
    }

    private void checkNetworkStatus() {
        ConnectivityManager connManager = (ConnectivityManager)applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Wi-Fi wins when both Wi-Fi and mobile report connected.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected()) {
            Log.d(TAG, "Wifi connected");
            networkStatus = NetworkStatus.WIFI;
        } else {
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobile != null && mMobile.isConnected()) {
                Log.d(TAG, "Mobile connected");
                networkStatus = NetworkStatus.MOBILE_DATA;
            } else {
                Log.d(TAG, "No connection");
                networkStatus = NetworkStatus.NONE;
            }
        }
    }

    /**
     * Start monitoring connectivity changes
     */
    synchronized private void startMonitoringConnection() {
        // Check current connectivity
        checkNetwork();
        IntentFilter aFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        mConnectionReceiver = new ConnectionMonitor();
        applicationContext.registerReceiver(mConnectionReceiver, aFilter);
    }

    private synchronized void stopMonitoringConnection() {
        // Safe to call more than once: the receiver is unregistered at most once because the field
        // is cleared afterwards.
        if (mConnectionReceiver != null) {
            applicationContext.unregisterReceiver(mConnectionReceiver);
        }
        mConnectionReceiver = null;
    }

    /**
     * Notify the modules that the network status has changed.
     *
     */
    private class ConnectionMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable run = new Runnable() {
                public void run() {
                    checkNetwork();
                }
            };

            // Every status check is posted to the main looper, so checkNetwork reads and writes
            // networkStatus on the main thread.
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /**
     * Request the current network liveness (wifi, mobile, none or unknown) status.
     *
     *
     * @return    NetworkStatus   The last NetworkStatus detected.
     */
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    /**
     * Return if the current internet is usable for SDK use
     *
     * "usable" means if we have an internet connection, and if we do, it is either
     * WiFi or mobile data and mobile data is not prohibited by client configuration
     *
     * @return boolean Can we use internet?
     */
    private boolean usableInternetConnection() {
        // UNKNOWN counts as usable. Mobile data is usable only when the configuration allows it.
        // Example: MOBILE_DATA with getAllowMobileData() false gives false.
        return (networkStatus != NetworkStatus.NONE) &&
                ((networkStatus != NetworkStatus.MOBILE_DATA) || configuration.getAllowMobileData());
    }

    /*
    *
    * Get reference to the Presence Interface
    *
    * @return     The Presence interface class
    */
    public Presence getPresence() {
        return (Presence)getInterface("presence");
    }

    private class ApplicationStateNotifier implements Application.ActivityLifecycleCallbacks {
        /**
         * A pause followed by another activity resuming within 250 ms is not treated as going to
         * the background.
         */
        private final long DELAY = TimeUnit.MILLISECONDS.toMillis(250); // 250ms to avoid flicking backgrounding/foregrounding when an activity is paused briefly while another activity is brought into focus
        private static final String TAG = "ASDK-AppStateNotifier";

        private Handler handler = null;
        /**
         * Starts as paused but not background, so the first onActivityResumed does not report a
         * foreground change.
         */
        private boolean paused = true;
        private boolean background = false;
        private final Application application;

        private ApplicationStateNotifier(Application app) {
            application = app;
        }

        private void registerForActivityLifecycleCallbacks() {
            handler = new Handler(application.getApplicationContext().getMainLooper());
            application.registerActivityLifecycleCallbacks(this);
        }

        private void unregisterForActivityLifecycleCallbacks() {
            application.unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (this) {
                boolean wasBackground = background;
                paused = false;
                background = false;

                // Foreground is reported only when the app is returning from a reported background
                // state.
                if (wasBackground) {
                    Log.d(TAG, "Went background -> foreground");
                    applicationWentForeground();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            synchronized (this) {
                paused = true;

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // Re-checked after the delay. A resume in the meantime has cleared
                            // paused, so nothing is reported.
                            if (paused && !background) {
                                background = true;
                                Log.d(TAG, "Went foreground -> background");
                                applicationWentBackground();
                            }
                        }
                    }
                }, DELAY);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

    private void applicationWentBackground() {
        if (disconnected) {
            Log.d(TAG, "Ignoring foreground -> background change as SDK disconnected");

            return;
        }

        // Before initialiseInterfaces the map is empty, so a lifecycle change then reaches no
        // module.
        for (QuaroroSdkInterface iface : interfaces.values()) {
            iface.applicationWentBackground();
        }
    }

    private void applicationWentForeground() {
        if (disconnected) {
            Log.d(TAG, "Ignoring background -> foreground change as SDK disconnected");

            return;
        }

        for (QuaroroSdkInterface iface : interfaces.values()) {
            iface.applicationWentForeground();
        }
    }

    private UUID getDeviceUUID() {
        UUID uuid;

        SharedPreferences settings = applicationContext.getSharedPreferences("QuaroroSDK-Shared-Prefs", Context.MODE_PRIVATE);
        String uuidString = settings.getString("QuaroroSDK-UUID", null);
        // A stored value that does not parse is replaced by a new random UUID instead of failing
        // start-up.
        if (uuidString != null) {
            try {
                uuid = UUID.fromString(uuidString);

                return uuid;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Stored UUID was invalid: " + uuidString);

                // Can't use the stored UUID, we will generate one
            }
        }

        // Create a random UUID
        uuid = UUID.randomUUID();
        uuidString = uuid.toString().toLowerCase(Locale.US);

        // Store it for re-use
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("QuaroroSDK-UUID", uuidString);
        // commit makes sure the UUID is saved before it is used, so the same device UUID is read
        // back on the next start.
        editor.commit();

        return uuid;
    }
}

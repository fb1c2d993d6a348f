package com.quaroro.acisionsdk.webrtc.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.impl.sip.SipTransportCallbacks;
import com.quaroro.acisionsdk.rpc.impl.Rpc;
import com.quaroro.acisionsdk.webrtc.Webrtc;
import com.quaroro.acisionsdk.webrtc.WebrtcCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;

/** Webrtc service handler */
public class WebrtcImpl implements QuaroroSdkInterface, SipTransportCallbacks, Webrtc {

    private static final String 		TAG 						= "ASDK-Webrtc";
    public 	 static final String 		IFACE_NAME 					= "webrtc";
    public	static final int 	API_VERSION_EGL14					= 17;
    /**
     * 1800 seconds is 30 minutes.
     */
    private static final int 	SESSION_TIMER_EXPIRY_DEFAULT 		= 1800;
    /**
     * 15552000 seconds is 180 days, that is 180 x 86400.
     */
    private static final int 	REGISTRATION_EXPIRY_DEFAULT 		= 15552000;
    //constants of SIP responses
    private static final int 	SIP_LOOP_DETECTED 					= 482;
    private static final int 	SIP_SERVICE_UNAVAILABLE 			= 503;

    /**
     * Map used to store registered dialogs
     * [K: dialog id as String, V: invite handle as Long]
     */
    static final Map<String, Long> inviteDialogs = 
            Collections.synchronizedMap(new HashMap<String, Long>());
    static WebrtcImpl instance = null;

    // Private members:
    private VideoCapturerAndroid videoCapturer;
    private VideoSource videoSource;
    /** Counts consumers of videoSource (incremented by createVideoSource(), decremented by releaseVideoSource()) */
    private int videoSourceConsumers = 0;

    /** Used to call back into the main SDK */
    private InterfaceCallbacks interfaceCallbacks;

    /** The websocket uri used for the SIP transport */
    private String wsUrl;
    /** GCM push notifications application Arn (Amazon Resource Name) */
    private String appArn;
    /** Contact string, including gruu, for SIP REGISTER */
    private String contact;
    /** Username used to authenticate with the SBC */
    private String credUsername;
    /** Password used to authenticate with the SBC */
    private String credPassword;
    /** Default domain used when fixing up incomplete destination SIP URIs */
    private String defaultDomain;
    /** Associated primary address for the device */
    private String primaryAddress;
    /** Associated device address for the device */
    private String deviceAddress;
    /** UUID used for SIP GRUU */
    private UUID deviceUuid;
    /** Registration identifier */
    private String regId;
    /** Set to true when webrtc is ready for an incoming call */
    private boolean registered;
    /** True if the application wants us to be running */
    private boolean enabled;
    /** True if the Webrtc service is running */
    private boolean running;
    /** True when ready for incoming call */
    private boolean ready;
    /** Used to detect potentially unusable network when Wifi off & mobile data usage is disabled */
    private QuaroroSdk.NetworkStatus networkStatus;
    /** App is in background */
    private boolean inBackground;
    /** Regc handle returned by SipHandler.setupIncoming. */
    private Long regc;
    /**
     * This is the periodic webRTC event handling task returned by startHandleEvents.  It must be
     * cancelled if webRTC transport is disabled.
     */
    private ScheduledFuture handleEventsTask;

    // Init-derived members:
    /** The Quaroro SDK configuration */
    private QuaroroSdkConfiguration mConfiguration;
    /** The ICE servers in use */
    private List<PeerConnection.IceServer> iceServers;
    /** Session Time length in seconds */
    private int sessionTimerExpiry;
    /** Registration expiry in seconds */
    private int registrationExpiry;
    /** If true then always use session timers. If false only use if SBC requires */
    private boolean sessionTimerAlwaysUse;

    /** Recording interface */
    private Recording recording;
    /** Used to route messages back to Quaroro SDK user */
    private WebrtcCallbacks callbacks;
    /** True if a push notification has been received and registration not yet handled */
    private boolean pendingPushNotification;
    /** Thread used for background refreshes of SDK */
    private ScheduledExecutorService backgroundRefreshExecutor;
    /** Used for stopping background refresh thread */
    private Future<?> backgroundRefreshFuture;
    /** The peer connection factory, valid while the media stack is running */
    private PeerConnectionFactory peerConnectionFactory;
    /** Single thread executor that is used to run work that must run on the PeerConnectionFactory thread. */
    private ExecutorService factoryExecutorService;
    /** Single thread executor that is used to reduce work on the master EGL thread. */
    private ExecutorService masterContextExecutorService;
    /** The EGL display used by this class */
    private EGLDisplay masterDisplay = null;
    /** The EGL master context that should be shared with other EGL clients. */
    private EGLContext masterContext = null;
    /** An EGL surface used to activate the master context */
    private EGLSurface dummySurface = null;
    /** A collection of active WebrtcSessionImpl instances. */
    private final List<WebrtcSessionImpl> sessions = new ArrayList<WebrtcSessionImpl>();

    /** Get the singleton instance */
    public static WebrtcImpl getInstance(UUID deviceUUID, String gcmRegId,
                                         String deviceAddress) {
        if (instance == null) {
            instance = new WebrtcImpl();
            instance.configure(deviceUUID, gcmRegId, deviceAddress);
        } else {
            Log.d(TAG, "Re-initialising Webrtc module");
            // Re-initialisation forces a stop and sets enabled false, disconnecting any open
            // sessions. init must run again to re-enable.
            instance.startOrStopService(false, true, false);
            instance.configure(deviceUUID, gcmRegId, deviceAddress);
        }
        return instance;
    }

    public static WebrtcImpl getInstance() {
        return instance;
    }

    private WebrtcImpl() {
        // Nothing to do.
    }

    /** Configure the webrtc module */
    private void configure(UUID deviceUUID,
                           String gcmRegId, String deviceAddress) {
        deviceUuid = deviceUUID;
        regId = gcmRegId;
        this.deviceAddress = deviceAddress;
    }

    /** Set the contact header to use for SIP REGISTER */
    private void setContact() {
        contact = String.format("<sip:%s@%s.invalid;transport=ws;ob>",
                    randomStringWithLength(8), randomStringWithLength(8));
    }

    /** Returns a random alphanumeric string with given length */
    String randomStringWithLength(int len) {
        // 62 symbols, so each character is one of 62 and an 8-character string has 62^8 values.
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder random = new StringBuilder();
        Random rand = new Random();
        for (int i = 0; i < len; ++i) {
            int rnd = rand.nextInt(letters.length());
            random.append(letters.charAt(rnd));
        }
        return random.toString();
    }

    /**
     * Try to read configuration data, and return true if webrtc is enabled
     * and the configuration was readable.
     * Note this will default to disabled if no Webrtc element exists in
     * the interfaces block.
     * @param config JSONObject containing interface config data.
     **/
    private boolean readConfiguration(JSONObject config) {
        boolean result;
        String wsUrlStr = null;
        JSONObject interfaces_j = (JSONObject)config.opt("interfaces");
        JSONObject credentials_j;
        JSONObject webrtcObj_j;
        JSONObject wsUrl_j;

        if(interfaces_j == null) {
            result = false;
        } else {
            webrtcObj_j=(JSONObject)interfaces_j.opt(IFACE_NAME);
            if(webrtcObj_j==null) {
                result=false;
            } else {
                wsUrl_j=(JSONObject)webrtcObj_j.opt("wsEndpoints");
                if(wsUrl_j==null) {
                    Log.d(TAG,"WebRTC enabled but no endpoints defined - disabling");
                    result=false;
                } else {
                    // The "1.3" endpoint may be one string or an array. From an array one entry is
                    // picked at random, and an empty array returns false before any field is
                    // changed.
                    if(wsUrl_j.opt("1.3") instanceof  JSONArray) {
                        //we currently only use one endpoint, picked at random
                        JSONArray wsUrlList_j=(JSONArray)wsUrl_j.opt("1.3");
                        int len=wsUrlList_j.length();
                        if(len==0) {
                            Log.d(TAG,"WebRTC enabled but no endpoints defined - disabling");
                            return false;
                        }

                        Random rand = new Random();
                        int item=rand.nextInt(len);

                        wsUrlStr=(String)wsUrlList_j.opt(item);
                    }
                    else {
                        wsUrlStr = (String)wsUrl_j.opt("1.3");
                    }

                    if(wsUrlStr==null) {
                        result = false;
                    } else {
                        result = true;

                        wsUrl = wsUrlStr;
                        readICEServerListFromConfig(config);

                        credentials_j = (JSONObject) webrtcObj_j.opt("credentials");
                        if (credentials_j != null) {
                            //If credentials are empty strings they may not be present
                            credUsername = (String) credentials_j.opt("username");
                            credPassword = (String) credentials_j.opt("password");
                        }

                        defaultDomain = (String)config.opt("defaultDomain");
                        primaryAddress = (String)config.opt("primaryAddress");

                        String SessionTimerExpiryString = (String)webrtcObj_j.opt("sessionTimerExpiry");
                        if(SessionTimerExpiryString == null) {
                            sessionTimerExpiry = SESSION_TIMER_EXPIRY_DEFAULT;
                        } else {
                            // The value must be a JSON string of digits. A JSON number fails the
                            // String cast, and non-digits make parseInt throw.
                            sessionTimerExpiry = Integer.parseInt(SessionTimerExpiryString);
                        }
                        Boolean alwaysUseTimer_j = (Boolean)webrtcObj_j.opt("sessionTimerAlwaysUse");
                        // Missing or non-true means timers are used only when required.
                        sessionTimerAlwaysUse = alwaysUseTimer_j != null && alwaysUseTimer_j;

                        String registrationExpiryString = (String)config.opt("registrationExpiry");
                        if(registrationExpiryString == null) {
                                registrationExpiry = REGISTRATION_EXPIRY_DEFAULT;
                        } else {
                                registrationExpiry = Integer.parseInt(registrationExpiryString);
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Parse the iceServer list and populate iceServers */
    void readICEServerListFromConfig(JSONObject config) {
        // Rebuilt on every read, so servers dropped from the configuration disappear.
        iceServers = new ArrayList<PeerConnection.IceServer>();
        JSONArray iceServers_j = (JSONArray)config.opt("iceServers");
        if(iceServers_j != null) {
            for (int I = 0; I < iceServers_j.length(); I++) {
                JSONObject iceServer_j = (JSONObject) iceServers_j.opt(I);
                if(iceServer_j != null) {
                    String username = (String) iceServer_j.opt("username");
                    // Missing username or credential become empty strings for IceServer.
                    if (username == null) { username = ""; }
                    String credential = (String) iceServer_j.opt("credential");
                    if (credential == null) { credential = ""; }

                    //An entry may contain either a list of urls or a single url
                    if (iceServer_j.opt("urls") instanceof JSONArray) {
                        JSONArray urlList_j = (JSONArray) iceServer_j.opt("urls");
                        for (int J = 0; J < urlList_j.length(); J++) {
                            String url = (String) urlList_j.opt(J);
                            PeerConnection.IceServer newIceServer = new PeerConnection.IceServer(url, username, credential);
                            iceServers.add(newIceServer);
                        }
                    } else {
                        String url = (String) iceServer_j.opt("urls");
                        PeerConnection.IceServer newIceServer = new PeerConnection.IceServer(url, username, credential);
                        iceServers.add(newIceServer);
                    }
                }
            }
        }
    }

    /**
     * Update the server configuration with a new configuration without clearing
     * any existing WebRTC sessions.
     */
    @Override
    public void updateCredentials(JSONObject configuration) {
        // The run/stop decision is taken first. The URL and credentials are then pushed to the
        // transport, the registration and every open session, so existing calls keep working.
        startOrStopService(readConfiguration(configuration), false, false);

        if (wsUrl != null)
            SipHandler.transportUpdateURL(wsUrl);
        if (regc != null)
            SipHandler.updateRegistrationCredentials(regc, credUsername, credPassword);
        List<WebrtcSessionImpl> sessionsToUpdate;
        synchronized (sessions) {
            // Sessions are copied under the lock so their updates run without holding it.
            sessionsToUpdate = new ArrayList<WebrtcSessionImpl>(sessions);
        }
        for (WebrtcSessionImpl session : sessionsToUpdate)
            session.updateCredentials(credUsername, credPassword);
    }

    /** Start up or tear down the webrtc stack */
    void startOrStopService(boolean enabled, boolean forceStop, boolean forceStartInBackground) {
        this.enabled = enabled;
        boolean run = webRtcAllowedToRun(forceStartInBackground);
        if (run && !running) {
            // Each start picks a fresh random contact. registeredHandler replaces it once
            // registration succeeds.
            setContact();

            // A single thread serialises all factory work submitted by this class.
            factoryExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    return new Thread(r, "ASDK-Webrtc-FactoryExecutor");
                }
            });

            try {
                // Creating the PeerConnectionFactory must be done on the PeerConnectionFactory
                // thread.
                factoryExecutorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Context context = mConfiguration.getApplication().getApplicationContext();
                        boolean initializeAudio = true;
                        boolean initializeVideo = true;
                        boolean vp8HwAcceleration = mConfiguration.isVP8HardwareAccelerationEnabled();
                        // Runs on the factory thread and blocks it while the master-context thread
                        // builds the EGL state. If EGL is unavailable or disabled, masterContext
                        // stays null and null is what gets passed to initializeAndroidGlobals.
                        initEGL();
                        PeerConnectionFactory.initializeAndroidGlobals(
                                context, initializeAudio, initializeVideo, vp8HwAcceleration, masterContext);

                        peerConnectionFactory = new PeerConnectionFactory();
                        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT), Logging.Severity.LS_WARNING);
                        return null;
                    }
                }).get();
            }
            catch (java.util.concurrent.CancellationException ex) {
                Log.e(TAG, "Exception creating PeerConnectionFactory", ex);
            }
            catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e(TAG, "Exception creating PeerConnectionFactory", ex);
            }
            catch (java.util.concurrent.ExecutionException ex) {
                Log.e(TAG, "Exception creating PeerConnectionFactory", ex);
            }
            catch (java.lang.InterruptedException ex) {
                Log.e(TAG, "Exception creating PeerConnectionFactory", ex);
            }

            running = true;
            sipConnect();
        }
        if (!run && running) {
            // check for active sessions, and only disconnect if none exist
            synchronized (sessions) {
                // With sessions still open this branch never reaches teardown and running stays
                // true. A forced stop only asks each session to disconnect. notifySessionEnded
                // re-runs this method as sessions leave, and the stop completes once the list is
                // empty.
                ArrayList<WebrtcSessionImpl> sessionsToStop = new ArrayList<>(sessions);
                if (!sessionsToStop.isEmpty())    {
                    if (!forceStop) {
                        Log.d(TAG, "Not stopping webRTC service as sessions connected");
                        return;
                    }
                    for (WebrtcSessionImpl session : sessionsToStop) {
                        Log.d(TAG, "Closing session");
                        session.disconnect();
                    }
                    Log.d(TAG, "Waiting for sessions to disconnect before stopping webRTC service");
                    // can't stop the webRtc service because there are open session so wait until they've gracefully closed
                    return;
                }
            }
            // running is cleared before teardown starts, so connectTo refuses new sessions while
            // the factory and transport are being dismantled.
            running = false;
            Log.d(TAG, "Stopping webRTC service");
            Log.d(TAG, "Calling Webrtc disconnect");
            // Explicit unregister happens only when the application disabled the service. Stops
            // for background or network reasons only end the registration session, so registration
            // can be resumed later.
            disconnectInternal(!enabled);
            Log.d(TAG, "Shutting down WebRTC library");

            // The video source is disposed with force before the factory, ignoring any remaining
            // consumer count. It belongs to the factory that is disposed next.
            releaseVideoSource(true);
            try {
                // Destroying the PeerConnectionFactory must be done on the PeerConnectionFactory
                // thread.
                factoryExecutorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The factory is disposed before the EGL state is destroyed, the reverse
                        // of creation. It was initialised with masterContext.
                        peerConnectionFactory.dispose();
                        peerConnectionFactory = null;
                        destroyEGL();
                        return null;
                    }
                }).get();
            }
            catch (java.util.concurrent.CancellationException ex) {
                Log.e(TAG, "Exception disposing PeerConnectionFactory", ex);
            }
            catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e(TAG, "Exception disposing PeerConnectionFactory", ex);
            }
            catch (java.util.concurrent.ExecutionException ex) {
                Log.e(TAG, "Exception disposing PeerConnectionFactory", ex);
            }
            catch (java.lang.InterruptedException ex) {
                Log.e(TAG, "Exception disposing PeerConnectionFactory", ex);
            }

            // The executor is shut down only after the dispose task has finished, since get()
            // waited for it.
            factoryExecutorService.shutdown();
            factoryExecutorService = null;

            Log.d(TAG, "Webrtc disconnected");
            if (!enabled) {
                interfaceCallbacks.onDisconnected();
            }
        }
    }

    /** Initializes {@link #masterDisplay}, {@link #masterContext}, and {@link #dummySurface}. */
    @TargetApi(API_VERSION_EGL14)
    private boolean initEGL() {
        // Returns before touching any field, so below API 17 masterDisplay, masterContext and
        // masterContextExecutorService all stay null.
        if(Build.VERSION.SDK_INT < API_VERSION_EGL14) {
            Log.i(TAG, String.format("EGL 1.4 not supported (required API %d, actual API %d).",
                    API_VERSION_EGL14, Build.VERSION.SDK_INT));
            return false;
        }

        // Clears any display, context and executor left from a previous start, so a restart does
        // not leak them.
        destroyEGL();

        masterContextExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "ASDK-Webrtc-MasterContextExecutor");
            }
        });

        try {
            return masterContextExecutorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // With acceleration disabled the executor is still created, so
                    // runOnMasterContext works while masterContext stays null.
                    if (!mConfiguration.isVideoViewAccelerationEnabled()) {
                        Log.i(TAG, "WebrtcVideoView acceleration disabled");
                        return false;
                    }
                    /* Initialize EGL display connection representing the default display */
                    masterDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                    if(masterDisplay == EGL14.EGL_NO_DISPLAY) {
                        Log.w(TAG, String.format("eglGetDisplay returned EGL error %d", EGL14.eglGetError()));
                        return false;
                    }

                    /* Initialize display EGL connection and get the version number. */
                    int[] version = new int[2];
                    // Major and minor versions land in version[0] and version[1] through offsets 0
                    // and 1 of the same array.
                    if(!EGL14.eglInitialize(masterDisplay, version, 0, version, 1)) {
                        Log.w(TAG, String.format("eglInitialize returned EGL error %d",
                                EGL14.eglGetError()));
                        return false;
                    }

                    Log.i(TAG, String.format("Detected EGL implementation v%d.%d",
                            version[0], version[1]));

                    /* 8-bit RGB config renderable with OpenGL ES 2 */
                    int[] displayAttribs = {
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_NONE
                    };
                    EGLConfig[] config = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    if(!EGL14.eglChooseConfig(masterDisplay, displayAttribs, 0, config, 0,
                            config.length, numConfigs, 0)) {
                        Log.w(TAG, String.format("eglChooseConfig returned EGL error %d",
                                EGL14.eglGetError()));
                        // From here on, each failure also shuts down and clears the master-context
                        // executor, along with any partly created EGL objects.
                        destroyEGL();
                        return false;
                    }

                    // eglChooseConfig can succeed yet match nothing. Only one config is requested,
                    // and it is used only when numConfigs[0] is nonzero.
                    if(numConfigs[0] == 0) {
                        Log.w(TAG, String.format("No suitable EGL configs available"));
                        destroyEGL();
                        return false;
                    }

                    int[] contextAttribs = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    };
                    masterContext = EGL14.eglCreateContext(masterDisplay, config[0],
                            EGL14.EGL_NO_CONTEXT, contextAttribs, 0);

                    if(masterContext == EGL14.EGL_NO_CONTEXT) {
                        Log.w(TAG, String.format("eglCreateContext returned EGL error %d",
                                EGL14.eglGetError()));
                        destroyEGL();
                        return false;
                    }
                    
                    // A 1x1 pbuffer exists only so the context has a surface to be made current
                    // with.
                    int[] dummySurfaceAttribs = {
                            EGL14.EGL_WIDTH, 1,
                            EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_NONE
                    };

                    dummySurface = EGL14.eglCreatePbufferSurface(masterDisplay, config[0],
                            dummySurfaceAttribs, 0);
                    if(dummySurface == EGL14.EGL_NO_SURFACE) {
                        Log.w(TAG, String.format("eglCreatePbufferSurface returned EGL error %d",
                                EGL14.eglGetError()));
                        destroyEGL();
                        return false;
                    }

                    // Binds the master context to the master-context executor thread. That is why
                    // EGL work on the master context goes through runOnMasterContext.
                    if(!EGL14.eglMakeCurrent(masterDisplay, dummySurface, dummySurface, masterContext)){
                        Log.w(TAG, String.format("eglMakeCurrent returned EGL error %d",
                                EGL14.eglGetError()));
                        destroyEGL();
                        return false;
                    }

                    Log.i(TAG, "Created EGL master context");
                    return true;
                }
            }).get();
        }
        catch (CancellationException e) {
            Log.e(TAG, "Exception creating EGL master context", e);
            return false;
        }
        catch (RejectedExecutionException e) {
            Log.e(TAG, "Exception creating EGL master context", e);
            return false;
        }
        catch (ExecutionException e) {
            Log.e(TAG, "Exception creating EGL master context", e);
            return false;
        }
        catch(InterruptedException e) {
            Log.e(TAG, "Exception creating EGL master context", e);
            return false;
        }
    }

    /* Destroys and releases EGL state. */
    @TargetApi(API_VERSION_EGL14)
    private void destroyEGL() {
        // EGL14 is only present from API 17, so teardown is guarded the same way as initEGL.
        if (Build.VERSION.SDK_INT >= API_VERSION_EGL14) {
            if(masterDisplay != null) {
                if(dummySurface != null) {
                    EGL14.eglDestroySurface(masterDisplay, dummySurface);
                    dummySurface = null;
                }
                if(masterContext != null) {
                    EGL14.eglDestroyContext(masterDisplay, masterContext);
                    masterContext = null;
                }
                // The display is terminated only after its surface and context are destroyed.
                EGL14.eglTerminate(masterDisplay);
                masterDisplay = null;
            }
            if(masterContextExecutorService != null) {
                masterContextExecutorService.shutdown();
                masterContextExecutorService = null;
            }
        }
    }

    /** Returns true if the webrtc stack should be running, depending on if it's allowed to be.
     * @param forceStartInBackground If true then allow running even when in background
     * */
    private boolean webRtcAllowedToRun(boolean forceStartInBackground) {
        if (!enabled) {
            Log.d(TAG, "Webrtc not enabled");
            return false;
        } else if (!usableInternetConnection()) {
            Log.d(TAG, "Disabling webrtc as no usable internet connection");
            return false;
        } else if (inBackground && !mConfiguration.getPersistentInBackground() && !forceStartInBackground) {
            Log.d(TAG, "Disabling webrtc as in background");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Notification of network status changes.
     * Return false as we don't want an 'onReady'.
     */
    @Override
    public boolean networkStatusChange(QuaroroSdk.NetworkStatus networkStatus) {
        this.networkStatus = networkStatus;
        // forceStop is true, so a network change tears down even active sessions.
        startOrStopService(enabled, true, false);
        return false;
    }

    /**
     * True if the current network is suitable for a websocket connection.
     * A mobile data connection is only usable if mobile data use is allowed by the configuration.
     */
    boolean usableInternetConnection() {
        // An unknown network type is treated as usable.
        if (networkStatus == QuaroroSdk.NetworkStatus.WIFI) {
            return true;
        } else if (networkStatus == QuaroroSdk.NetworkStatus.UNKNOWN) {
            return true;
        } else if (networkStatus == QuaroroSdk.NetworkStatus.MOBILE_DATA &&
                (mConfiguration.getAllowMobileData() || mConfiguration.getAllowMobileDataForWebrtc())) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns true if ready, or if webrtc is disabled or has no usable connection. */
    @Override
    public boolean isReady() {
        // Disabled or offline never blocks overall readiness, since the service will not connect
        // in those states.
        return ready || (!enabled || !usableInternetConnection());
    }

    /** Shutdown method to disconnect the websocket */
    @Override
    public void disconnect() {
        if (enabled) {
            if (backgroundRefreshExecutor != null) {
                backgroundRefreshExecutor.shutdown();
                backgroundRefreshExecutor = null;
            }
            startOrStopService(false, true, false);
        } else {
            interfaceCallbacks.onDisconnected();
        }
    }

    /** App has gone into the background, so tear down WebRTC */
    @Override
    public boolean applicationWentBackground() {
        inBackground = true;
        //stop the webrtc layer unless it is allowed to persist in the background
        startOrStopService(enabled, false, false);
        //continue to stay alive in the background.  This timer will check every 10 mins
        //if we've re-registered and if we haven't it'll restart the service
        setBackgroundRefreshTimer();
        return false;
    }

    /**
     * App has come into the foreground, so make sure WebRTC is running
     */
    @Override
    public void applicationWentForeground() {
        inBackground = false;
        //start up the webrtc layer as we're in the foreground
        startOrStopService(enabled, false, false);
        if (backgroundRefreshExecutor != null) {
            backgroundRefreshExecutor.shutdown();
            backgroundRefreshExecutor = null;
        }
    }

    private void setBackgroundRefreshTimer() {
        //if you're in background start a 10 minute timer, every 10 minutes which will wake up
        //the service with a re-register if you haven't received a push notification and tear it down
        //if you have received a push notification as you'll already have restarted the service with
        //an incoming call.
        if (backgroundRefreshExecutor == null) {
            backgroundRefreshExecutor =
                    Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                        public Thread newThread(Runnable r) {
                            return new Thread(r, "ASDK-Webrtc-BackgroundRefresh");
                        }
                    });
            //we want to call every 10 minutes
            backgroundRefreshFuture = backgroundRefreshExecutor.scheduleWithFixedDelay(
                    new Runnable() {
                        public void run() {
                            // regc is null whenever no registration session exists. In that case
                            // the stack is started even though the app is in background, so a
                            // REGISTER is sent.
                            if (inBackground && (regc == null)) {
                                Log.d(TAG, "Starting up stack in b/g to force re-registration");
                                startOrStopService(enabled, false, true);
                            } else if (inBackground && !pendingPushNotification) {
                                startOrStopService(enabled, false, false);
                                backgroundRefreshFuture.cancel(false);
                            }
                        }
                    }, 10, 10, TimeUnit.MINUTES);
        }
    }

    /**
     * Disconnect handler used when the webrtc process is being shutdown.  We need to unregister
     * and then we can call the disconnect callback to confirm it's gone.
     * @param unregister If true then this is a 'real' disconnect of the device, so we won't need
     *                   make sure we're still registered, and so we will explicitly unregister.
     *                   If false then we just need to shutdown due to backgrounding etc. but
     *                   registration should be reactivated later.
     */
    public void disconnectInternal(boolean unregister) {
        // Event handling stops before the transport disconnects. cancel(false) lets a pass already
        // running finish.
        if (handleEventsTask != null) {
            handleEventsTask.cancel(false);
            handleEventsTask = null;
        }

        if (regc != null) {
            if (unregister) {
                SipHandler.unregister(regc);
            } else {
                SipHandler.endRegisterSession(regc);
            }
            // Clearing regc marks that no registration session remains, which the background
            // refresh relies on.
            regc = null;
        }

        SipHandler.transportDisconnect();
    }

    /**
     * Initialise the websocket handler and connect to the SBC.
     * Once the transport is connected onConnect will call onReady.
     */
    void sipConnect() {
        Log.d(TAG, "SIP Initialising");

        SipHandler.setup("ACSMobileSDK");

        maybeRegister();

        //async call.  Will handle registering for service to notify us of certain events
        if(!SipHandler.transportInitialise(wsUrl, this)) {
            Log.w(TAG, "Initialisation failed");
            onFailToConnect();
        }
        // Any earlier periodic task is cancelled so only one event-handling task runs.
        if (handleEventsTask != null) {
            handleEventsTask.cancel(false);
        }

        // Periodic SIP event handling task
        handleEventsTask = SipHandler.startHandleEvents(0, 0, 0, 1, TimeUnit.SECONDS);
    }

    void maybeRegister() {
        // Does nothing until running is set. registered is never cleared in this class, so once
        // set, later REGISTERs are sent from onConnect and onReconnect instead.
        if (!registered && running) {
            try {
                // Registration for incoming calls happens only when the callbacks object overrides
                // onIncomingSession. If the method found by getMethod is still the one declared by
                // WebrtcCallbacks itself, the app does not take incoming calls.
                if (callbacks != null
                        && !callbacks.getClass().getMethod("onIncomingSession", WebrtcSession.class)
                        .getDeclaringClass().equals(WebrtcCallbacks.class)) {
                    register();
                    registered = true;
                }
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error finding out if class is re-implemented");
            }
        }
    }

    void register() {
        Log.d(TAG, "SIP registering");

        //setup contact and GRUU
        String regContact = String.format("%s;reg-id=1;+sip.instance=\"<urn:uuid:%s>\"", contact,
                deviceUuid.toString().toLowerCase(Locale.US));

        String from = String.format("sip:%s", primaryAddress);
        String[] hostList = primaryAddress.split("@");
        String host = hostList[hostList.length-1];

        String to = from;
        String username = credUsername;
        String password = credPassword;
        String server_url = String.format("sip:%s;transport=ws", host);

        regc = SipHandler.setupIncoming(from, to, regContact, username, password, 
                server_url, contact, !mConfiguration.getPersistentInBackground(), regId, 
                appArn, registrationExpiry);
    }

    void registerInviteDialog(String dialogId, Long invite) {
        inviteDialogs.put(dialogId, invite);
    }

    void unregisterInviteDialog(String dialogId) {
        synchronized (inviteDialogs) {
            if (!inviteDialogs.containsKey(dialogId)) {
                // The synchronizedMap uses itself as its lock, so this check and remove cannot
                // interleave with other map calls.
                Log.d(TAG, String.format("No registered dialog for id %s", dialogId));
            } else {
                inviteDialogs.remove(dialogId);
            }
        }
    }

    Long inviteFromDialogId(String dialogId) {
        return inviteDialogs.get(dialogId);
    }

    @Override
    public WebrtcSession connectTo(String destination,
                                   WebrtcSessionCallbacks callbacks, WebrtcOptions options) {
        return connectTo(WebrtcSessionImpl.class, destination, callbacks, options);
    }

    public <T extends WebrtcSession> T connectTo(Class<T> sessionClass,
            String destination, WebrtcSessionCallbacks callbacks, WebrtcOptions options) {
        T session = null;
        if (!running) {
            Log.d(TAG, "Not creating new webRTC session as not currently connected");
        } else {
            // Null or empty destinations throw only while running. When not running, null is
            // returned first.
            if (destination == null || destination.isEmpty()) {
                throw new IllegalArgumentException("destination is null or an empty string");
            }
            final Class<?>[] constructorArgTypes = {
                    String.class, WebrtcSessionCallbacks.class, WebrtcOptions.class,
                    WebrtcImpl.class, long.class
            };
            try {
                Constructor<T> constructor = sessionClass.getDeclaredConstructor(constructorArgTypes);
                // Lets non-public session constructors be used.
                constructor.setAccessible(true);
                // The session class must declare a constructor taking exactly (String,
                // WebrtcSessionCallbacks, WebrtcOptions, WebrtcImpl, long). Any construction
                // failure is logged and returns null.
                session = constructor.newInstance(Util.fixDestination(destination, defaultDomain),
                        callbacks, options, this, 0);
            }
            catch (Exception e) {
                Log.e(TAG, "Error constructing WebrtcSession object", e);
            }
        }
        return session;
    }

    @Override
    public void init(Map<String, QuaroroSdkInterface> imap, QuaroroSdkConfiguration configuration,
                     JSONObject config, QuaroroSdk.NetworkStatus networkStatus, InterfaceCallbacks callbacks) {
        this.interfaceCallbacks = callbacks;
        this.mConfiguration = configuration;
        this.networkStatus = networkStatus;

        recording = new Recording(configuration, config, (Rpc)imap.get("rpc"));

        // Sessions from an earlier init are dropped from tracking.
        synchronized (sessions) {
            sessions.clear();
        }

        ready = false;

        inBackground = false;
        appArn = (String)config.opt("googleApplicationArn");

        //check if the configuration is ready or not
        startOrStopService(readConfiguration(config), false, false);

        //never ready on configuration - wait for transport/registration
        if (!enabled) {
        }
    }

    @Override
    public void setCallbacks(WebrtcCallbacks callbacks) {
        this.callbacks = callbacks;
        maybeRegister();
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "Websocket SIP transport established");

        // Repeats REGISTER on a new transport once registration has been set up.
        if (registered && running) {
            register();
        }

        ready = true;
        interfaceCallbacks.onReady();
    }

    @Override
    public void onReconnect() {
        Log.d(TAG, "Websocket SIP transport re-connected");
        //this is where you should add in anything that's required when the Websocket
        //has to reconnect due to hiccups.
        if (registered && running) {
            register();
        }
    }

    @Override
    public void onFailToConnect() {
        Log.d(TAG, "Failed to connect websocket transport");
        // ready is set so isReady does not hold the SDK back on a failed transport. running is
        // cleared so connectTo refuses sessions.
        ready = true;
        interfaceCallbacks.onError();
        running = false;
    }

    private String getDeviceIdFromIncomingCall(long rdata) {
        String contact = SipHandler.getContactURI(rdata);
        // Captures the lowercase UUID after ";gr=urn:uuid:", ending at ';' or '>'. For example,
        // "<sip:a@b;gr=urn:uuid:0f1e-22aa>" yields "0f1e-22aa". Uppercase hex does not match, and
        // the result is then null.
        Pattern regex = Pattern.compile(";gr=urn:uuid:([a-f0-9-]+)[;>]");
        Matcher matcher = regex.matcher(contact);

        String uuid = null;
        if (matcher.find()) {
            uuid = matcher.group(1);
        }
        return uuid;
    }

    public void newInviteHandler(long invite, long rdata, boolean referAllowed, boolean tDialogSupported) {
        String gruu = getDeviceIdFromIncomingCall(rdata);

        // UUID.toString is lowercase hex, matching the regex capture. A call carrying this
        // device's own UUID looped back, so it is rejected with 482.
        if (gruu != null && gruu.equals(deviceUuid.toString())) {
            Log.d(TAG, String.format("Incoming call has same uuid (%s) - loop detected", gruu));
            SipHandler.inviteResponse(invite, rdata, SIP_LOOP_DETECTED, null, null);
            SipHandler.freeRdata(rdata);
        } else {
            try {
                if (callbacks != null
                        && !callbacks.getClass().getMethod("onIncomingSession", WebrtcSession.class)
                        .getDeclaringClass().equals(WebrtcCallbacks.class)) {
                    Log.d(TAG, "Creating incoming session object");
                    final WebrtcSessionImpl session = new WebrtcSessionImpl(invite, rdata, referAllowed, tDialogSupported, this);
                    session.setupInboundPeer(new SetupInboundPeerResult() {
                        public void result(boolean error) {
                            if (error) {
                                Log.e(TAG, "Failed to set the remote SDP, abandoning incoming call.");
                            } else {
                                Log.d(TAG, "Set the remote SDP.");
                                Log.d(TAG, "Notifying the application of incoming call");
                                Util.doCallback(TAG, new Runnable() {
                                    public void run() {
                                        callbacks.onIncomingSession(session);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "Rejecting incoming call");
                    // With no app handler for incoming sessions the call is refused with 503.
                    SipHandler.inviteResponse(invite, rdata, SIP_SERVICE_UNAVAILABLE, null, null);
                }
            } catch (NoSuchMethodException e) {
                Log.d(TAG, "Error finding out if class is re-implemented");
            }
            // rdata is freed exactly once on this path, after the session has been built from it
            // or the response sent.
            SipHandler.freeRdata(rdata);
        }
    }

    public void registeredHandler(boolean success, final int status, String contact) {
        //There is only one situation where you'll get this when in background, and that is when you're
        //re-registering a push notification.  So if this is the case then you should tear down the
        //servers again
        if (inBackground && !pendingPushNotification) {
            startOrStopService(enabled, false, false);
        } else {
            if (!success) {
                Log.d(TAG, String.format("Registration failed with code: %d", status));
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() { callbacks.onRegistrationFailed(); }
                    });
                }
            } else {
                //Set our contact, which contains our GRUU (globally routable UA URI)
                this.contact = contact;
                Log.d(TAG, String.format("Contact is %s", contact));
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() { callbacks.onRegistered(); }
                    });
                }
            }
        }
        // Cleared in every branch, so each push notification covers exactly one registration
        // result.
        pendingPushNotification = false;
    }

    public long ood_refer_handler(String dialogId) {
        Long invite = inviteFromDialogId(dialogId);
        return invite != null ? invite : 0;
    }

    public String getPrimaryAddress() {
        return primaryAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getContact() {
        return contact;
    }

    public String getCredUsername() {
        return credUsername;
    }

    public String getCredPassword() {
        return credPassword;
    }

    public String getDefaultDomain() {
        return defaultDomain;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }

    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    public boolean getSessionTimerAlwaysUse() {
        return sessionTimerAlwaysUse;
    }

    public int getSessionTimerExpiry() {
        return sessionTimerExpiry;
    }

    public Recording getRecording() { return recording; }

    public void notifySessionCreated(WebrtcSessionImpl session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    public void notifySessionEnded(WebrtcSessionImpl session) {
        synchronized (sessions) {
            sessions.remove(session);
        }

        // Re-evaluates whether the stack may run, so a stop that was put off while sessions were
        // open completes when the last session ends.
        startOrStopService(enabled, false, false);
    }

    public void receivedPushNotification() {
        //This is being used to indicate that we are possibly waking up the service
        //including our re-registrations
        pendingPushNotification = true;
        // Starts the stack even in background so the push can be answered, and the pending flag
        // keeps it up until the registration result arrives.
        startOrStopService(enabled, false, true);
    }

    // This code traverses all the available cameras to find the one we want.  It tells WebRTC
    // 'I want the camera facing this way', and if that fails and the direction is not mandatory,
    // asks for the camera facing the other way.
    private VideoCapturerAndroid cameraUsingRear(boolean useRearCamera, boolean directionMandatory) {
        // Up to 2 indexes x 4 orientations = 8 names per direction, for example "Camera 0, Facing
        // back, Orientation 90". The fallback adds 8 more.
        String facing = useRearCamera ? "back" : "front";

        // Try each available camera index
        for (int i : new int[] { 0, 1}) {
            // Try each possible camera orientation
            for (int o : new int[] { 0, 90, 180, 270 }) {
                // Build the camera device name
                String deviceName = "Camera " + i + ", Facing " + facing + ", Orientation "+ o;
                // Try to create the capturer
                VideoCapturerAndroid capturer = VideoCapturerAndroid.create(deviceName,
                    new VideoCapturerAndroid.CameraErrorHandler() {
                        @Override
                        public void onCameraError(String s) {
                            Log.d(TAG, "Camera error:" + s);
                        }
                    });
                if (capturer != null) {
                    Log.d(TAG, "Using camera: " + deviceName);
                    return capturer;
                }
            }
        }
        // We failed to find a camera matching the specified direction.  If direction is not
        // mandatory then try again (recursively) with the opposite direction
        if (!directionMandatory)
            return cameraUsingRear(!useRearCamera, true);
        else
            return null;
    }

    /**
     * Create or re-use a shared org.webrtc.VideoSource.
     * @param useRearCamera If possible obtain a video source for the rear camera.
     * @param videoConstraints The video constraints to apply to the VideoSource when created.
     * @return A valid VideoSource or null on failure.
     */
    synchronized VideoSource createVideoSource(final boolean useRearCamera, MediaConstraints videoConstraints) {
        if (videoSource == null) {
            Log.d(TAG, "Creating new video source");
            VideoCapturerAndroid capturer = null;
            try {
                // Creating the VideoCapturer must be done on the PeerConnectionFactory thread.
                capturer = factoryExecutorService.submit(new Callable<VideoCapturerAndroid>() {
                    @Override
                    public VideoCapturerAndroid call() throws Exception {
                        // Runs on the factory thread. The caller waits for the capturer through
                        // get().
                        return cameraUsingRear(useRearCamera, false);
                    }
                }).get();
            }
            catch (java.util.concurrent.CancellationException ex) {
                Log.e(TAG, "Exception creating VideoCapturer", ex);
            }
            catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e(TAG, "Exception creating VideoCapturer", ex);
            }
            catch (java.util.concurrent.ExecutionException ex) {
                Log.e(TAG, "Exception creating VideoCapturer", ex);
            }
            catch (java.lang.InterruptedException ex) {
                Log.e(TAG, "Exception creating VideoCapturer", ex);
            }
            catch (java.lang.NullPointerException ex) {
                Log.e(TAG, "Exception creating VideoCapturer", ex);
            }
            if(capturer == null) {
                Log.w(TAG, "Failed to create video capturer");
                return null;
            }
            videoCapturer = capturer;
            // Requires peerConnectionFactory to be set, which only holds while the service is
            // running.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer, videoConstraints);
            // The count is reset to 1 on every fresh creation, so a leftover count from a forced
            // release does not carry over.
            videoSourceConsumers = 1;
        } else {
            ++videoSourceConsumers;
            Log.d(TAG, String.format("Re-using existing video source, num consumers now %d", videoSourceConsumers));
        }
        return videoSource;
    }

    /**
     * Release this caller's hold on the current VideoSource.
     * When the last consumer calls this, the VideoSource will be disposed.
     * @param force If true then forcefully tear down VideoSource, even if
     *              consumers is still above 0.
     */
    synchronized void releaseVideoSource(boolean force) {
        // Releasing with no source only warns and leaves the count unchanged.
        if(videoSource == null) {
            Log.w(TAG, "Attempted to release null video source");
            return;
        }
        --videoSourceConsumers;
        Log.d(TAG, String.format("Video source released, num consumers now %d", videoSourceConsumers));
        // The count is decremented before the test. With 2 consumers, the first release leaves 1
        // and keeps the source, and the second leaves 0 and disposes it. A forced release can
        // leave a positive count behind.
        if(videoSourceConsumers <= 0 || force) {
            Log.d(TAG, "Destroying unused video source");
            try {
                // Disposing the VideoSource and VideoCapturer must be done on the
                // PeerConnectionFactory thread.
                factoryExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the factory thread inside the same task that stops and
                        // disposes the source.
                        videoCapturer = null;
                        videoSource.stop();
                        videoSource.dispose();
                        videoSource = null;
                    }
                }).get();
            }
            catch (java.util.concurrent.CancellationException ex) {
                Log.e(TAG, "Exception destroying VideoSource", ex);
            }
            catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e(TAG, "Exception destroying VideoSource", ex);
            }
            catch (java.util.concurrent.ExecutionException ex) {
                Log.e(TAG, "Exception destroying VideoSource", ex);
            }
            catch (java.lang.InterruptedException ex) {
                Log.e(TAG, "Exception destroying VideoSource", ex);
            }
        }
    }

    /**
     * For cases where the app wants facing to change on the fly
     */
    public synchronized void swapCameras() {
        // Synchronized with createVideoSource and releaseVideoSource, so the capturer cannot be
        // replaced or cleared while a switch is queued.
        if(videoCapturer == null) {
            Log.w(TAG, "Attempted to switch cameras with null video capturer");
        } else {
            try {
                // Switching the camera must be done on the PeerConnectionFactory thread.
                factoryExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        videoCapturer.switchCamera(null);
                    }
                }).get();
            }
            catch (CancellationException ex) {
                Log.e(TAG, "Exception switching cameras", ex);
            }
            catch (java.util.concurrent.RejectedExecutionException ex) {
                Log.e(TAG, "Exception switching cameras", ex);
            }
            catch (java.util.concurrent.ExecutionException ex) {
                Log.e(TAG, "Exception switching cameras", ex);
            }
            catch (java.lang.InterruptedException ex) {
                Log.e(TAG, "Exception switching cameras", ex);
            }
        }
    }

    /** Get the primary shared EGL display, or null if none available */
    public EGLDisplay getEGLDisplay() {
        return masterDisplay;
    }

    /**
     * Get the primary shared master EGL context, or null if none available.
     * This is intended to be shared with other modules to allow OpenGL
     * objects to be shared across contexts.
     */
    public EGLContext getMasterContext() {
        return masterContext;
    }

    /**
     * Get a dummy surface, or null if none available.
     * This may be useful for other modules which need to activate a context.
     */
    public EGLSurface getDummySurface() {
        return dummySurface;
    }

    /**
     * Runs a Callable on the master context thread created by WebrtcImpl.
     * This is used to synchronize access to the master EGL context.
     * This should not be called on the PeerConnectionFactory thread, which may cause a deadlock.
     * @param callable The Callable to run on the master context thread.
     * @param <V> The value type returned by the Callable.
     * @return The Future returned by the ExecutorService used to run the Callable.
     * @throws CancellationException See ExecutorService.submit JavaDoc.
     * @throws RejectedExecutionException See ExecutorService.submit JavaDoc.
     * @throws ExecutionException See ExecutorService.submit JavaDoc.
     * @throws InterruptedException See ExecutorService.submit JavaDoc.
     */
    public <V> Future<V> runOnMasterContext(Callable<V> callable)
            throws CancellationException, RejectedExecutionException, ExecutionException, InterruptedException {
        // masterContextExecutorService is null before initEGL runs, below API 17, and after
        // destroyEGL.
        return masterContextExecutorService.submit(callable);
    }

    /**
     * Runs a Callable on the PeerConnectionFactory thread created by WebrtcImpl.
     * This is used to synchronize access to webrtc.PeerConnectionFactory objects.
     * This should not be called on the master context thread, which may cause a deadlock.
     * @param callable The Callable to run on the PeerConnectionFactory thread.
     * @param <V> The value type returned by the Callable.
     * @return The Future returned by the ExecutorService used to run the Callable.
     * @throws CancellationException See ExecutorService.submit JavaDoc.
     * @throws RejectedExecutionException See ExecutorService.submit JavaDoc.
     * @throws ExecutionException See ExecutorService.submit JavaDoc.
     * @throws InterruptedException See ExecutorService.submit JavaDoc.
     */
    public <V> Future<V> runOnFactoryThread(Callable<V> callable)
            throws CancellationException, RejectedExecutionException, ExecutionException, InterruptedException {
        // factoryExecutorService exists only while the service is running. It is null before start
        // and after stop.
        return factoryExecutorService.submit(callable);
    }
}

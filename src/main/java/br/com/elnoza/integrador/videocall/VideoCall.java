/*
 * Runs a two-way video call with a manager. onCreate builds the SDK configuration from the branch
 * and account in one preference file plus a random number, shows a blocking progress dialog and
 * calls authenticate. A successful sign-in leads through getManagerList, getManager,
 * connectManager and tryNextManager to connect, which opens the WebRTC session. Failed sign-ins
 * retry up to the limit. The connecting flag, the current progressDialog, connectingDialog,
 * quaroro and session are shared between onCreate, the SDK callbacks and finish. While connecting
 * is true, session close and error events are only logged.
 */
package br.com.elnoza.integrador.videocall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkCallbacks;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.authentication.AuthenticationFailureData;
import com.quaroro.acisionsdk.messaging.MessagingReceiveCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import java.security.SecureRandom;

/**
 * Activity that signs in to the Quaroro SDK as a one-off client user and then opens a two-way
 * video WebRTC session to managerQuaroroUser. Every exit path goes through finish(), which
 * disconnects the SDK.
 */
public class VideoCall extends AppCompatActivity {


    /**
     * Keys in the preference file opened in onCreate; their two values are joined into the SDK
     * user name.
     */
    private static final String AGENCIA_VIDEOATENDIMENTO = "AgenciaVideoAtendimento";
    private static final String CONTA_VIDEOATENDIMENTO = "ContaVideoAtendimento";
    /**
     * Key in the default shared preferences holding the user the session connects to.
     */
    private static final String PARAM_MANAGEACISIONUSER = "manageQuaroroUser";
    /**
     * authTentatives is only ever incremented, so this limit counts failures over the whole
     * activity. Each failure also builds a new QuaroroSdk.
     */
    private static final int MAX_AUTHENTICATION_TENTATIVES = 10;
    private static final String TAG = "VideoAtendimento";
    private static final String TAG_VA = "video_atendimento";

    /**
     * Replaced by connectManager, so finish and connect dismiss whichever instance is newest.
     */
    private ProgressDialog progressDialog;
    private CustomAlertDialog connectingDialog;

    /**
     * Rebuilt by authenticate on every attempt, after the previous instance is disconnected.
     */
    private QuaroroSdk quaroro;
    private QuaroroSdkConfiguration config;
    private WebrtcVideoView videoView;
    private WebrtcVideoView videoViewOut;
    private TextView nameView;

    private View hangup;

    /**
     * Read by the session's onConnected callback, rather than a local variable, to attach the
     * video views.
     */
    private WebrtcSession session;

    /**
     * Set true in connectManager and cleared only in the session's onConnected.
     */
    private boolean connecting;
    /**
     * A new lock is made in each onResume and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;

    protected int authTentatives;
    private String managerQuaroroUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videocall);

        SharedPreferences sharedPreferentes = IntegradorApplication.getInstance().getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
        String agencia = sharedPreferentes.getString(AGENCIA_VIDEOATENDIMENTO, null);
        String conta = sharedPreferentes.getString(CONTA_VIDEOATENDIMENTO, null);
        // With agencia "1234" and conta "56789" this gives "123456789"; a missing value is null
        // and appears as the text "null".
        String agencaconta = agencia +""+ conta;
        // Used both as user suffix and as the session password
        String random = "" + new SecureRandom().nextInt(99999);

        managerQuaroroUser = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString(PARAM_MANAGEACISIONUSER, null);
        String quaroroVideoKey = getString(R.string.quaroro_video_key);;

        // The user name is "client." + branch/account + random, e.g. "client.123456789" + "4821"
        // gives "client.1234567894821"; nextInt(99999) gives 0 to 99998, with no leading zeros.
        config = new QuaroroSdkConfiguration(quaroroVideoKey, "client." + agencaconta + random, random);
        config.setPersistent(true);
        config.setApplicationActivity(this);
        // Mobile data is allowed both for the SDK connection and for WebRTC media.
        config.setAllowMobileData(true);
        config.setAllowMobileDataForWebrtc(true);

        Log.d(TAG_VA, "new QuaroroSdkConfiguration");
        // This first progress dialog covers authentication until the SDK reports onConnected.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    finish();
                }
                // Returning true consumes every key, so only Back has an effect while the dialog
                // is up.
                return true;
            }
        });
        progressDialog.show();


        this.hangup = findViewById(R.id.videoatendimento_hangup);
        // Hidden until the session's onConnected makes it visible.
        this.hangup.setVisibility(View.GONE);
        this.hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hang-up only shows a notice; the SDK is disconnected when OK calls finish.
                CustomAlertDialog dialog = new CustomAlertDialog(VideoCall.this);
                dialog.setCancelable(false);
                dialog.setMessage("Chamada Encerrada");
                dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
                dialog.show();
            }
        });

        videoView = (WebrtcVideoView) findViewById(R.id.videoatendimento_video);
        videoView.setVisibility(View.INVISIBLE);

        videoViewOut = (WebrtcVideoView) findViewById(R.id.videoatendimento_video_out);
        // The local preview is drawn as a media overlay so it stays on top of the remote view.
        videoViewOut.setZOrderMediaOverlay(true);
        videoViewOut.setVisibility(View.INVISIBLE);

        nameView = (TextView) findViewById(R.id.videoatendimento_name);

        Log.d(TAG, String.format("Version of the Sdk: %s", QuaroroSdk.getVersion()));

        // Called last so that config, progressDialog and the views all exist before any SDK
        // callback uses them.
        authenticate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // Back shows the same end-of-call notice as hang-up instead of leaving directly, and the
        // event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final CustomAlertDialog dialog = new CustomAlertDialog(VideoCall.this);
            dialog.setCancelable(false);
            dialog.setMessage("Chamada Encerrada");
            dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finish();
                }
            });
            dialog.show();
            return true;
        }

        // Keys other than Back are passed to super for the default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    private void authenticate() {
        progressDialog.setMessage("Autenticando... ");
        // If disconnect throws, quaroro keeps the old instance until the assignment below
        // overwrites it.
        if (quaroro != null) {
            try {
                quaroro.disconnect();
                quaroro = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No separate connect call follows; the sign-in outcome arrives through these callbacks.
        quaroro = new QuaroroSdk(config, new QuaroroSdkCallbacks() {
            @Override
            public void onAuthenticationFailure(QuaroroSdk sdk, AuthenticationFailureData data) {
                Log.d(TAG_VA, "onAuthenticationFailure");
                authTentatives++;

                // Failures 1 to 9 each call authenticate again straight away; the tenth makes
                // authTentatives 10, which meets the limit, so the error dialog is shown and its
                // OK ends the activity.
                if (authTentatives >= MAX_AUTHENTICATION_TENTATIVES) {
                    Log.d(TAG, "Max authentication tentatives");
                    progressDialog.dismiss();

                    CustomAlertDialog dialog = new CustomAlertDialog(VideoCall.this);
                    dialog.setCancelable(false);
                    dialog.setTitle("Erro");
                    dialog.setMessage("Não foi possível conectar.");
                    dialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            finish();
                        }
                    });
                    dialog.show();

                } else {
                    Log.d(TAG, "Try connect: " + authTentatives);
                    authenticate();
                }
            }

            @Override
            public void onConnected(QuaroroSdk sdk) {
                Log.d(TAG_VA, "onConnected");
                progressDialog.dismiss();
                // Hands control to the chain that ends in connect.
                getManagerList();
            }

            @Override
            public void onDisconnected(QuaroroSdk sdk) {
                Log.d(TAG_VA, "onDisconnected");
                super.onDisconnected(sdk);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on while this activity is in the foreground.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Video Atendimento");
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A failure from release, such as on a lock that is not held, is printed and ignored.
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Disconnects the SDK and closes the current progress dialog. super.finish sits outside the
     * try, so the activity closes even if those calls throw.
     */
    public void finish() {
        try {
            Log.d(TAG_VA, "finish");
            quaroro.disconnect();
            progressDialog.dismiss();
            Log.d(TAG_VA, "quaroro.disconnect()");
        } catch (Exception e) {
            Log.e(TAG_VA, "exception", e);
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * An exception here is only logged, so the flow stops before connect and the activity stays
     * open.
     */
    protected void getManagerList() {
        try {
            progressDialog.dismiss();
            quaroro.getMessaging().setCallbacks(new MessagingReceiveCallbacks() {
            }) ;
            getManager();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_VA, "Chamada Encerrada");
        }
    }

    protected void getManager() {
        connectManager();
    }

    /**
     * Sets connecting before any session exists and replaces progressDialog. It then shows
     * connectingDialog and starts the connection; connect dismisses the new progress dialog at
     * once, so connectingDialog is what stays visible.
     */
    private void connectManager() {
        connecting = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    progressDialog.dismiss();
                    finish();
                }
                return true;
            }
        });
        progressDialog.show();
        showDialogManagerConnecting();
        tryNextManager();
    }

    /**
     * Makes a single attempt through connect.
     */
    private void tryNextManager() {

        connect();
    }

    /**
     * Stored in connectingDialog so that the session's onConnected can dismiss it. Back here ends
     * the activity.
     */
    private void showDialogManagerConnecting() {
        Log.d(TAG_VA, "showDialogManagerConnecting");

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the layout is attached only through setView.
        final View layout = inflater.inflate(R.layout.dialog_videocall_connecting, null);

        connectingDialog = new CustomAlertDialog(this);
        connectingDialog.setView(layout);
        connectingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    finish();
                }
                return true;
            }
        });
        connectingDialog.setCancelable(false);
        connectingDialog.show();

    }


    /**
     * Requests sending and receiving video, with recording. managerQuaroroUser comes from default
     * preferences and is null if it was never stored.
     */
    protected void connect() {
        try {
            // Dismisses the dialog made in connectManager; connectingDialog remains until the
            // session connects.
            progressDialog.dismiss();
            Log.d(TAG_VA, "connectTo");
            final WebrtcStreamConfiguration streamConfiguration = new WebrtcStreamConfiguration();
            streamConfiguration.setVideoOut(true);
            streamConfiguration.setVideoIn(true);

            final WebrtcOptions webrtcOptions = new WebrtcOptions();
            webrtcOptions.setStreamConfiguration(streamConfiguration);
            webrtcOptions.setRecord(true);

            // Final so the session callbacks can switch audio to the call on connect and restore
            // it on close or error.
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // Only drops the reference; the previous session is not closed here.
            if (session != null) {
                session = null;
            }

            session = quaroro.getWebrtc().connectTo(managerQuaroroUser,
                    new WebrtcSessionCallbacks() {
                        @Override
                        public void onConnected() {
                            // Views and dialogs are touched below, so this work is posted to the
                            // main thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {

                                        connectingDialog.dismiss();
                                        Log.d(TAG_VA, "onConnected");
                                        // From here on, onClose and onError end the activity.
                                        connecting = false;
                                        Toast.makeText(VideoCall.this,
                                                "Conectado ao gerente ", Toast.LENGTH_LONG).show();
                                        nameView.setText("");
                                        videoView.setVisibility(View.VISIBLE);
                                        session.setRemoteView(videoView);
                                        videoViewOut.setVisibility(View.VISIBLE);
                                        session.setLocalView(videoViewOut);
                                        hangup.setVisibility(View.VISIBLE);

                                        // In-call mode with speakerphone sends the call audio to
                                        // the loudspeaker; onClose and onError switch both back.
                                        audioManager.setMode(AudioManager.MODE_IN_CALL);

                                        audioManager.setSpeakerphoneOn(true);


                                        // Opens a message dialog that showProgressDialog closes
                                        // after 15 seconds.
                                        showProgressDialog(VideoCall.this);
                                        Analytics.trackScreen("Video_Atendimento", "Ativo");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onConnecting() {
                            Log.d(TAG_VA, "onConnecting");
                        }

                        @Override
                        public void onClose(int errorcode) {
                            try {
                                Log.d(TAG_VA, "onClose");

                                // Before the session has connected, a close is only logged,
                                // leaving connectingDialog and the activity in place.
                                if (!connecting) {
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    audioManager.setSpeakerphoneOn(false);
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.e(TAG_VA, e.getMessage());
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String reason) {

                            Log.d(TAG_VA, "onError");

                            Log.i("ERRO CONEXAO: ", reason);
                            try {
                                // Same rule as onClose: errors before the session connects do not
                                // end the activity.
                                if (!connecting) {
                                    audioManager.setMode(AudioManager.MODE_NORMAL);
                                    audioManager.setSpeakerphoneOn(false);
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.e(TAG_VA, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }, webrtcOptions);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG_VA, "Chamada Encerrada");
        }
    }



    protected void showProgressDialog(Activity mActivity) {

            if (mActivity != null){
            final ProgressDialog dialog = ProgressDialog.show(mActivity, "", getResources().getString(R.string.mensagemDialogVideoAtendimento), true
          );
            dialog.show();
            Handler handler = new Handler();
            // The Handler uses the looper of the calling thread, which is the main thread when
            // called from onConnected's runOnUiThread. After 15000 ms the dialog is cancelled and
            // dismissed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog != null) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG_VA, "Chamada Encerrada");
                    }
                }
            }, 15000);
        }
    }


}

/*
 * Shows an incoming video-call screen that can appear over the lock screen. It rings or vibrates
 * according to the ringer mode, labels the manager with a name cut from a stored message, and
 * starts a 15-second countdown. Answering stops the ring and, unless the connection is 2G, starts
 * VideoCall and closes. Rejecting, Back or the countdown running out go through encerrarChamada,
 * and a timeout also posts a missed-call notification. When the device is locked it wakes the
 * screen and posts its own notification, which onResume cancels once the keyguard is gone.
 */
package br.com.elnoza.integrador.videocall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Constants;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;

public class VideoCallDialog extends AppCompatActivity {
    /**
     * Milliseconds before an unanswered call counts as missed.
     */
    private static int TIMER_CALLING = 15000;
    /**
     * ID of the lock-screen notification, so onResume cancels the same one.
     */
    private static int NOTIFICATION_ID = 1231;
    /**
     * Used both as the preference key for the stored message and as the word searched for inside
     * it.
     */
    public static String MANAGER = "gerente";
    /**
     * Full stored message, reused as the text of the missed-call notification.
     */
    public String messageGerente;

    private Vibrator vibrator;
    private MediaPlayer toque;
    private PowerManager.WakeLock wakeLock;
    public KeyguardManager.KeyguardLock mKeyguardLock;
    private NotificationManager notificationManager;

    public String nomeGerente;

    /**
     * Started last in onCreate; pararChamada cancels it, so it must be set before pararChamada
     * runs.
     */
    public CountDownTimer conCounterDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Keyguard is disabled before the layout is shown. It is re-enabled in encerrarChamada and
        // again when this screen is destroyed, as after the call is answered.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager.newKeyguardLock("VideoCallDialog");
        mKeyguardLock.disableKeyguard();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_videocall);

        // Clears an earlier notification with the same ID before ringing starts.
        Util.cancelNotification(IntegradorApplication.getContext(), Constants.NOTIFICATION_ID_VIDEO_ATENDIMENTO);
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        toqueChamada(mAudioManager.getRingerMode());

        LinearLayout btAtender = ((LinearLayout) findViewById(R.id.btAtender));
        LinearLayout btRejeitar = ((LinearLayout) findViewById(R.id.btRejeitar));
        TextView tvManagerName = ((TextView) findViewById(R.id.dialog_videoatendimento_text));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getContext());
        // Null when never stored; the check below then skips trimming, and the label reads
        // "Gerente: null".
        messageGerente = sharedPreferences.getString(MANAGER, null);
        nomeGerente = messageGerente;
        try {
            // Keep only the text after the last "gerente" in the stored message
            if (!Strings.isNullOrWhite(sharedPreferences.getString(MANAGER, null)) && nomeGerente.lastIndexOf(MANAGER) >= 0) {
                // For "... gerente X Y." this gives "X Y". Without "gerente" the whole text is
                // kept.
                nomeGerente = nomeGerente.substring(nomeGerente.lastIndexOf(MANAGER) + MANAGER.length()).trim().replace(".", "");
            }
        } catch (Exception e) {
            Log.e("DEBUG", "ERROR SHOW MANAGER NAME.");
        }

        tvManagerName.setText(String.format("Gerente: %s", this.nomeGerente));
        btAtender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pararChamada();
                // On 2G the call is not started; this screen stays open with ringing and the
                // countdown already stopped.
                if (!Util.checksConnectionType(IntegradorApplication.getContext()).equals("2G")) {
                    Intent intent = new Intent(VideoCallDialog.this, VideoCall.class);
                    startActivity(intent);
                    finish();
                    Analytics.trackScreen("Video_Atendimento", "Aceitar");
                }else{
                    Util.showDialogCustom(VideoCallDialog.this, getString(R.string.titleConexao), getString(R.string.textConexao));

                }
            }
        });


        btRejeitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conCounterDownTimer.cancel();
                encerrarChamada();
                Analytics.trackScreen("Video_Atendimento", "Rejeitar");
            }
        });
        showNotification();
        initVerifyTimerCalling();
    }



    private void encerrarChamada() {
        pararChamada();


        mKeyguardLock.reenableKeyguard();

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the device is unlocked, the lock-screen notification is no longer needed.
        if (!inLockScreen() && notificationManager != null){
            notificationManager.cancel(NOTIFICATION_ID);
        }

    }

    private void initVerifyTimerCalling() {
        // Ticks every second but does nothing per tick; only onFinish acts, after TIMER_CALLING
        // ms.
        this.conCounterDownTimer = new CountDownTimer(TIMER_CALLING, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                encerrarChamada();
                notificacaoChamadaPerdida();

            }
        }.start();
    }

    private void notificacaoChamadaPerdida() {

        Activity mActivity = new MainActivity();
        Util.showNotificationCustom(IntegradorApplication.getContext(), mActivity,getString(R.string.videocall_chamada_perdida),messageGerente, Constants.NOTIFICATION_ID_VIDEO_ATENDIMENTO);
    }

    private void showNotification() {
        // Only when locked does this wake the screen and post a notification naming the manager.
        if (inLockScreen()) {
            unlockScreen();

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_title))
                    .setContentText("Vídeo chamada gerente " + this.nomeGerente).setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.mipmap.ic_launcher));
            Notification notification = mBuilder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private void unlockScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps it on
        // briefly after the release in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wakeLock.acquire();
    }

    private boolean inLockScreen() {
        KeyguardManager kgMgr = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return kgMgr.inKeyguardRestrictedInputMode();
    }

    private void toqueChamada(int ringerMode) {

        // Silent does nothing, vibrate only vibrates, and normal both vibrates and plays a looping
        // tone; other values fall through untouched.
        switch (ringerMode) {

            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_VIBRATE:

                // The durations in ms alternate between off and on, starting with a zero wait.
                // Repeat index 0 loops the pattern until pararChamada cancels it.
                long[] pattern_vibrate = {0, 100, 200, 300, 400};
                if (vibrator == null)
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(pattern_vibrate, 0);

                break;

            case AudioManager.RINGER_MODE_NORMAL:

                long[] pattern_vibrate_1 = {0, 100, 200, 300, 400};
                if (vibrator == null)
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(pattern_vibrate_1, 0);

                // Created once and looped until pararChamada stops and releases it.
                if (toque == null)
                    toque = MediaPlayer.create(this, R.raw.bradescofinal);

                toque.setLooping(true);
                toque.start();
                break;
        }
    }

    private void pararChamada() {
        if (toque != null) {
            toque.stop();
            toque.release();
            toque = null;
        }
        if (vibrator != null)
            vibrator.cancel();
        conCounterDownTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        encerrarChamada();
    }

    @Override
    protected void onDestroy() {
        // Releases the lock only if unlockScreen took it and it is still held.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        mKeyguardLock.reenableKeyguard();
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        // These flags let the screen show over the keyguard, turn the display on and keep it on
        // while shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    }
}

/*
 * Receives push messages and splits them into video-call pushes, which carry the tipo_push key,
 * and plain message pushes, which don't. The payload fields of either kind are first copied into
 * the app's default shared preferences. Then sendNotification runs, branching on the same
 * tipo_push value that onMessageReceived stored in a field. A video-call push opens
 * VideoCallDialog directly, but only when audio recording is allowed. A plain push posts a
 * high-priority notification whose tap reopens MainActivity.
 */
package br.com.elnoza.integrador.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.NotificationCompat;
import android.view.WindowManager;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.NotificationSettings;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.videocall.VideoCallDialog;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.List;

public class GCMIntentService extends GcmListenerService {
    /**
     * Posted together with the package name as tag, so each new plain push replaces the
     * notification still on screen instead of adding another.
     */
    public static final int NOTIFICATION = 324;
    /**
     * Used both as the extra key and as its value on the intent that reopens MainActivity.
     */
    public static final String GO_HOME = "GO_HOME";
    /**
     * Written by onMessageReceived and read by sendNotification, so the two must run in that order
     * for the same message; it is not passed as a parameter.
     */
    private String tipo_push;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // For a video-call push this text is saved under VideoCallDialog.MANAGER and is the text
        // checked before opening the call; for a plain push it is replaced below.
        String message = data.getString("message");
        tipo_push = data.getString(NotificationSettings.PARAM_TIPO_PUSH_VIDEOATENDIMENTO);
        Context c = IntegradorApplication.getContext();
        // apply() on this editor writes in the background, so the values are in memory right after
        // each apply() call.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        if (tipo_push != null) {
            editor.putString(NotificationSettings.PARAM_MANAGEACISIONUSER, data.getString(NotificationSettings.PARAM_MANAGEACISIONUSER));
            editor.putString(VideoCallDialog.MANAGER, message);
            editor.apply();
        } else {
            // Plain pushes carry their text under PARAM_MENSAGEM, and the generic "message" key is
            // ignored. Server, port, key, text and message id are saved under the
            // NotificationSettings keys.
            message = data.getString(NotificationSettings.PARAM_MENSAGEM);
            editor.putString(NotificationSettings.PARAM_SERVIDOR, data.getString(NotificationSettings.PARAM_SERVIDOR));
            editor.putString(NotificationSettings.PARAM_PORTA, data.getString(NotificationSettings.PARAM_PORTA));
            editor.putString(NotificationSettings.PARAM_CHAVE, data.getString(NotificationSettings.PARAM_CHAVE));
            editor.putString(NotificationSettings.PARAM_MENSAGEM, data.getString(NotificationSettings.PARAM_MENSAGEM));
            editor.putString(NotificationSettings.PARAM_ID_MENSAGEM, data.getString(NotificationSettings.PARAM_ID_MENSAGEM));
            editor.apply();
            // Only plain pushes are tracked in analytics.
            Analytics.trackScreen("Info_Celular", "Recebimento_Push");
        }
        // A null or whitespace-only text makes sendNotification do nothing, though the fields
        // above are already saved.
        sendNotification(IntegradorApplication.getContext(), message);
    }

    private void sendNotification(Context c, String mensagem) {
        if (!Strings.isNullOrWhite(mensagem)) {
            if (tipo_push != null) {
                // Without RECORD_AUDIO permission a video-call push shows nothing at all.
                if (ActivityCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(c, VideoCallDialog.class);
                    // setFlags replaces any earlier flags before the rest are ORed in; CLEAR_TASK
                    // with NEW_TASK starts the dialog in a fresh task, since this is called from a
                    // service context.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                    i.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    i.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    i.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                    i.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                    // True only when a running process has exactly this package's name; when none
                    // is found, CLEAR_TOP and SINGLE_TOP are also added.
                    if (!appIsRunning(c)) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    c.startActivity(i);
                }
            } else {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c);
                Intent notificationIntent =  new Intent(c, MainActivity.class);
                notificationIntent.putExtra(GO_HOME, GO_HOME);
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought to the top
                // and reused instead of stacking a new instance.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras on every push.
                PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // Auto-cancel removes the notification on tap. The vibrate pattern waits 1000 ms,
                // then vibrates for 1000 ms. setOnlyAlertOnce keeps a replacement under the same
                // tag and id from sounding again.
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_small)
                                   .setContentTitle(getString(R.string.app_title))
                                   .setContentText(mensagem).setAutoCancel(true)
                                   .setLargeIcon(bitmapImage)
                                   .setSound(notification)
                                   .setVibrate(new long[]{1000, 1000})
                                   .setColor(getResources().getColor(R.color.red_brad))
                                   .setPriority(NotificationCompat.PRIORITY_HIGH)
                                   .setOnlyAlertOnce(true)
                                   .setContentIntent(contentIntent);
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(c.getPackageName(), NOTIFICATION, notificationBuilder.build());
            }
        }
    }

    /**
     * Scans every running process of the device and returns true if any process name equals this
     * package name.
     */
    private boolean appIsRunning(Context context) {
        boolean appRun = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++) {
            if (procInfos.get(i).processName.equals(context.getPackageName()))
                appRun = true;
        }
        return appRun;
    }
}

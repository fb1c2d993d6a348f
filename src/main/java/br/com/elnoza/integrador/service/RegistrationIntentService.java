/*
 * Fetches the push token for the project number given by IntegradorApplication and stores it, with
 * that project number, in a private preferences file. The fetch runs on the IntentService worker
 * thread. It then broadcasts BROADCAST_REGISTER so listeners know registration ended. getToken
 * reads the stored token back from the same file.
 */
package br.com.elnoza.integrador.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.elnoza.integrador.IntegradorApplication;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    /**
     * Prefix of the preferences file name; onHandleIntent and getToken both append the same
     * suffix, so they must stay in step.
     */
    private static String SHARED_PREFS = "SHARED_TOKEN";
    private static String GOOGLE_PROJECT_ID_VIDEOATENDIMENTO = "projectIDVideoAtendimento";
    private static String TOKEN_VIDEOATENDIMENTO = "TokenVideoAtendimento";

    public static String BROADCAST_REGISTER = "br.com.elnoza.integrador.REGISTERDEVICE";
    public static final String LOG = RegistrationIntentService.class.toString().toUpperCase();

    public RegistrationIntentService() {
        super(LOG);
    }

    /**
     * Obtém o token de push da VideoAtendimento e o salva nas preferências.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Both this name and the one in getToken must match, or the saved token would not be
        // found.
        SharedPreferences prefs = IntegradorApplication.getInstance().getSharedPreferences(SHARED_PREFS + "2131296437", Context.MODE_PRIVATE);
        // Locking on the static LOG string lets only one token fetch at a time in this process.
        synchronized (LOG) {
            InstanceID instanceID = InstanceID.getInstance(this);
            try {
                /** Obtendo PUSH VideoAtendimento */
                String token = instanceID.getToken(IntegradorApplication.getPushProjectNumber(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // Writes only when the token changed; on first run the stored default is "", so
                // any token returned is saved.
                if (!token.equals(prefs.getString(TOKEN_VIDEOATENDIMENTO, ""))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(GOOGLE_PROJECT_ID_VIDEOATENDIMENTO, IntegradorApplication.getPushProjectNumber());
                    editor.putString(TOKEN_VIDEOATENDIMENTO, token);
                    editor.apply();
                }

                // Sent whether or not the token changed; an IOException skips both the save and
                // the broadcast.
                Intent registrationComplete = new Intent(BROADCAST_REGISTER);
                sendBroadcast(registrationComplete);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" until a token has been saved by onHandleIntent.
     */
    public static String getToken() {
        SharedPreferences prefs = IntegradorApplication.getInstance().getSharedPreferences(SHARED_PREFS + "2131296437", Context.MODE_PRIVATE);
        return prefs.getString(TOKEN_VIDEOATENDIMENTO, "");
    }
}

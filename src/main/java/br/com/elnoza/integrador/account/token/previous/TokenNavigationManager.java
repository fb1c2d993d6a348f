/*
 * Process-wide navigator for the token feature. build() creates the single instance. The
 * constructor prepares an HTTPS initializer with a camera-dependent 2D-code flag and opens the
 * local database, falling back to a "_NEW" copy when the default one fails. It then builds the
 * GerenciadorConfig that the rest of the feature uses. After that, login decides between the PIN
 * dialog and a direct entry, and push starts activities from the application context with the
 * profile name attached.
 */
package br.com.elnoza.integrador.account.token.previous;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.utils.PersistenciaUtils;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.login.PINLoginDialog;
import br.com.elnoza.integrador.account.token.previous.menu.Launcher;
import br.com.elnoza.integrador.account.token.previous.menu.LauncherBuilder;
import br.com.quatelio.android.camera.CameraManager;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.ativacao.Ativador;
import br.com.quatelio.token.ativacao.AtivadorPadrao;
import br.com.quatelio.token.inicializador.InicializadorHttps;
import br.com.quatelio.token.persistencia.Persistencia;
import br.com.quatelio.token.persistencia.PersistenciaDB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TokenNavigationManager {

    /**
     * Stays null until a construction succeeds; get() hands out this field as is.
     */
    private static TokenNavigationManager instance;
    private GerenciadorConfig gerenciadorConfig;
    /**
     * Preference file and key for a flag meaning the "_NEW" database replaced the default one.
     */
    private static final String FILE_NAME = "ALTERDB";
    private static final String KEY_NAME = "FLAG";
    /**
     * Passed unchanged to the initializer's setTimeout.
     */
    private static final int TIMEOUT_ATV = 20000;
    private SharedPreferences preferences;

    /**
     * Creates the instance on the first call and returns the same one after that; if the
     * constructor throws, the field stays null and a later call tries again.
     */
    public static TokenNavigationManager build() throws IOException, SQLiteException {
        if (instance == null)
            instance = new TokenNavigationManager();
        return instance;
    }

    public static TokenNavigationManager get() {
        return instance;
    }

    private TokenNavigationManager() throws IOException, SQLiteException {

        String suffix = "_NEW";
        Ativador ativador = new AtivadorPadrao();
        InicializadorHttps inicializador = new InicializadorHttps(IntegradorApplication.getContext(), IntegradorApplication.getSettings().getUrlToken());

        inicializador.setTimeout(TIMEOUT_ATV);

        // Any camera failure is only logged, leaving the initializer's 2D-code setting at whatever
        // it had.
        try {
            if (CameraManager.get() == null) {
                CameraManager.init(IntegradorApplication.getContext());
            }
            // True only when the camera reports AUTOFOCO_SIM; any other autofocus answer turns
            // 2D-code reading off.
            inicializador.setCodigo2D((CameraManager.get().temAutofoco() == CameraManager.AUTOFOCO_SIM) ? true
                    : false);
        } catch (Exception ex) {
            Log.e("C2D", "Camera get autofoco");
        }

        Persistencia persistencia;

        preferences = IntegradorApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        boolean alter_db = preferences.getBoolean(KEY_NAME, false);

        // With the flag clear, the default database is tried. On SQLiteException, the code tries
        // to delete it. If the delete fails, it opens the "_NEW" copy and sets the flag. If the
        // delete works, it recreates the default database without setting the flag. Either
        // recovery shows an error popup, and any failure inside recovery becomes a bare
        // SQLiteException.
        if (!alter_db) {
            try {
                persistencia = new PersistenciaDB(IntegradorApplication.getContext());
            } catch (SQLiteException ex) {
                if (!PersistenciaDB.deleteDatabase(IntegradorApplication.getContext())) {
                    try {
                        persistencia = new PersistenciaDB(IntegradorApplication.getContext(), suffix);
                        new PopupHelper(IntegradorApplication.getContext()).erro(
                                R.string.erro_bd_token_nova_criada, null);

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(KEY_NAME, true);
                        // commit() writes the flag right away, so the next launch goes straight to
                        // the "_NEW" database.
                        editor.commit();
                    } catch (Exception e) {
                        throw new SQLiteException();
                    }
                } else {
                    try {
                        persistencia = new PersistenciaDB(IntegradorApplication.getContext());
                        new PopupHelper(IntegradorApplication.getContext()).erro(
                                R.string.erro_bd_token_nova_criada, null);
                    } catch (Exception e) {
                        throw new SQLiteException();
                    }
                }
            }
        } else {
            // Once the flag is set, only the "_NEW" database is opened; the default one is not
            // tried again.
            try {
                persistencia = new PersistenciaDB(IntegradorApplication.getContext(), suffix);
            } catch (Exception e) {
                throw new SQLiteException();
            }
        }

        // A failure here is printed and rethrown, so the instance is not stored and build() can
        // be called again.
        try {
            // This key and the chosen persistence feed GerenciadorConfig.build, the object the
            // activities later reach through GerenciadorConfig.current().
            byte[] chavePersistencia = PersistenciaUtils.getChave(IntegradorApplication.getContext(), null);
            gerenciadorConfig = GerenciadorConfig.build(inicializador, ativador, persistencia, chavePersistencia);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IOException(ex);
        }
    }

    public void login(Perfil perfil, PINCallback pinCallback, Activity context) {
        // A profile with an initialized PIN goes through the PIN dialog and pinCallback; otherwise
        // it logs in without a PIN and enters at once.
        if (perfil.getConfiguracao().isPINinicializado()) {
            pedePIN(perfil, pinCallback, context);
        } else {
            gerenciadorConfig.loginSemPIN(perfil);
            entrar(perfil);
        }
    }

    public void pedePIN(Perfil perfil, PINCallback pinCallback, Activity context) {
        new PINLoginDialog(context, perfil, pinCallback).init();
    }

    /**
     * The intent carries the profile's persistence id under a key of the form "class " plus
     * Perfil's full name; push then adds the profile name that TokenActivity reads.
     */
    public void entrar(Perfil perfil) {
        List<Launcher> dispositivos = new ArrayList<Launcher>();
        LauncherBuilder.dispositivos(dispositivos, perfil, IntegradorApplication.getContext());
        Intent intent = new Intent(IntegradorApplication.getContext(), TokenActivity.class);
        intent.putExtra(Perfil.class.toString(), String.valueOf(perfil.getIdPersistencia()));
        push(intent, perfil);
    }

    public void push(Intent intent, Perfil perfil) {
        // A null profile starts nothing.
        if (perfil != null) {
            push(intent, perfil != null ? perfil.getNome() : null);
        }
    }

    public void push(Intent intent, String nomePerfil) {
        intent.putExtra(TokenActivity.EXTRAS_PERFIL, nomePerfil);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntegradorApplication.getContext().startActivity(intent);
    }

    public void voltarHome() {
        Intent intent = new Intent(IntegradorApplication.getContext(), MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in its task; the
        // screen-off receiver in TokenActivity relies on this to leave the token screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        IntegradorApplication.getContext().startActivity(intent);
    }
}

/*
 * Runs a one-time, two-stage migration of stored passwords, normally on a background thread
 * started at app creation. The account stage rewrites each account's password with its value
 * decrypted by Util.createCipher(). The key stage decrypts each security key's password the same
 * way and re-encrypts it with the key-store factory. Each stage writes its own completion flag to
 * SharedPreferences only if every row succeeds, so an incomplete stage runs again the next time
 * initMigration is called. The key stage runs whether or not the account stage finished.
 */
package br.com.elnoza.integrador;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;

import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KeyStoreMigration {

    /**
     * Set by initMigration, which must run before the private stages because they all read this
     * context.
     */
    private Context mContext;
    /**
     * Name of the preferences file that holds the two completion flags below.
     */
    private final String KEY_MIGRATION_PREF = "key_migration";
    private final String ACC_COMPLETED = "accCompleted";
    private final String KEY_COMPLETED = "keyCompleted";

    public KeyStoreMigration() {

    }

    public void initMigration(@NonNull Context context) {
        mContext = context;

        // Order is fixed: accounts first, then keys, each guarded by its own flag.
        account();
        key();
    }

    private void account() {
        //Migra contas

        if (!isAccMigrated()) {
            DatabaseHelper dh = new DatabaseHelper(mContext);
            List<Account> accs = new ArrayList<>();
            AccountDAO accountDAO;
            try {
                accountDAO = new AccountDAO(dh.getConnectionSource());
                accs = new Account().getAll(mContext);
            } catch (SQLException e) {
                e.printStackTrace();
                // If setup fails, the stage returns without setting its flag, so it is tried again
                // on a later run.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            boolean accFailed = false;
            // A null list skips the loop and still marks the stage complete, since nothing failed.
            if (accs != null) {
                for (Account account : accs) {
                    try {
                        String passwd = Util.createCipher().decrypt(account.getPassword());
                        account.setPassword(passwd);
                        accountDAO.update(account);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failing row does not stop the loop; the remaining rows are still
                        // processed, but the stage stays unmarked.
                        accFailed = true;
                    }
                }
            }

            dh.close();
            if (!accFailed) {
                saveAccMigrationComplete();
            }
        }
    }

    private void key() {
        //Migra chave

        if (!isKeyMigrated()) {
            DatabaseHelper dh = new DatabaseHelper(mContext);
            List<StatusSecurityKey> keys = new ArrayList<>();
            StatusSecurityKeyDAO keyDao;
            try {
                keyDao = new StatusSecurityKeyDAO(dh.getConnectionSource());
                // Loads every stored security key row; all of them are converted in one pass.
                keys = keyDao.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            boolean keyFailed = false;
            if (keys != null) {
                for (StatusSecurityKey key : keys) {
                    try {
                        String passwd = Util.createCipher().decrypt(key.getPassword());
                        // Uses the same key-store alias that the application creates at startup,
                        // so that key must already exist for this to succeed.
                        String passwdEncrypted = KeyStoreBradFactory
                                .getInstance(Build.VERSION.SDK_INT)
                                .encrypt("BRAD_KEY_STORE", passwd);

                        key.setPassword(passwdEncrypted);
                        keyDao.update(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                        keyFailed = true;
                    }
                }
            }

            dh.close();
            if (!keyFailed) {
                saveKeyMigrationComplete();
            }
        }
    }

    private void saveAccMigrationComplete() {
        SharedPreferences preference = mContext.getSharedPreferences(KEY_MIGRATION_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(ACC_COMPLETED, true);
        editor.apply();
    }

    private void saveKeyMigrationComplete() {
        SharedPreferences preference = mContext.getSharedPreferences(KEY_MIGRATION_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(KEY_COMPLETED, true);
        editor.apply();
    }

    private boolean isAccMigrated() {
        // Defaults to false, so a fresh install runs the account stage.
        return mContext.getSharedPreferences(KEY_MIGRATION_PREF, Context.MODE_PRIVATE)
                .getBoolean(ACC_COMPLETED, false);
    }

    private boolean isKeyMigrated() {
        // Defaults to false, so a fresh install runs the key stage.
        return mContext.getSharedPreferences(KEY_MIGRATION_PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_COMPLETED, false);
    }
}

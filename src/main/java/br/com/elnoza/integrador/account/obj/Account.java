/*
 * Maps one row of table "a" through ORMLite annotations and carries helpers that load and update
 * those rows, remember which row was used last, and store a profile image string. The last-used
 * row id lives in a private preferences file. getAll and getLastUsedAccount read that id first and
 * return null until saveLastUsedAccount has stored a positive id, and again after
 * clearLastUsedAccount. These instance helpers read nothing from the object they are called on.
 * setPassword stores keystore-encrypted text, getPasswordDecripter decrypts it, and both turn
 * digital login off when the keystore throws.
 */
package br.com.elnoza.integrador.account.obj;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = Account.TABLE_NAME)
public class Account implements Serializable {

    // COLUMNS FROM DATABASE
    public static final String TABLE_NAME = "a";
    public static final String ID = "_b";
    public static final String NOME = "c";
    public static final String AGENCIA = "d";
    public static final String CONTA = "e";
    public static final String DIGITO = "f";
    public static final String TITULAR = "g";
    public static final String SENHA = "h";
    public static final String FINGERPRINT = "i";
    public static final String LOGIN_DIGITAL = "j";
    public static final String IMG = "k";
    public static final String FIRST_ACCESS = "l";
    public static final String COUNT_ACCESS = "ca";
    public static final String FINGER_NO = "no";
    public static final String FINGER_YES = "yes";


    private static final String TAG = Account.class.getName();
    /**
     * Built when the class loads, so IntegradorApplication must already expose its context by
     * then. The app_name_id string resource plus "_" prefixes the preference file name and key
     * name below.
     */
    private static final String INIT = IntegradorApplication.getContext().getResources().getString(R.string.app_name_id) + "_";
    private static final String PREF_ACCOUNT = INIT + "pref_account";
    private static final String LAST_ACCOUNT = INIT + "last_used_account";

    public static final String DATABASE_NAME = "contas_crypto_2.db";
    public static final int DATABASE_VERSION = 8;

    public static final int LOGIN_DIGITAL_ENABLED = 1;
    public static final int LOGIN_DIGITAL_DISABLED = 0;

    @DatabaseField(canBeNull = false, columnName = NOME)
    private String name;

    @DatabaseField(canBeNull = false, columnName = AGENCIA)
    private String agency;

    @DatabaseField(canBeNull = false, columnName = CONTA)
    private String account;

    @DatabaseField(canBeNull = false, columnName = DIGITO)
    private String accountDigit;

    @DatabaseField(canBeNull = false, columnName = TITULAR)
    private int ownership;

    /**
     * Nullable because setPassword stores null for null or empty input, and both keystore failure
     * paths reset it to null.
     */
    @DatabaseField(canBeNull = true, columnName = SENHA)
    private String password;

    /**
     * Set to FINGER_NO when setPassword or getPasswordDecripter hits a keystore exception; any
     * other value comes from callers.
     */
    @DatabaseField(canBeNull = true, columnName = FINGERPRINT)
    private String fingerprintUniqueID;

    @DatabaseField(canBeNull = true, columnName = IMG)
    private String image;

    @DatabaseField(canBeNull = true, columnName = LOGIN_DIGITAL)
    private int loginDigital; //1 - ligado 0 - deligado

    /**
     * saveUpdateFirstAccess sets this to 1 on the account it is given before updating the row.
     */
    @DatabaseField(columnName = FIRST_ACCESS, defaultValue = "0")
    private int firstAccess;

    @DatabaseField(columnName = COUNT_ACCESS, defaultValue = "0")
    private int countAccess;

    /**
     * Assigned by the caller rather than generated (id = true, not generatedId). This is the value
     * saved as the last-used id and looked up again with queryForId.
     */
    @DatabaseField(columnName = ID, id = true)
    private Integer id;

    /**
     * Opens the file named by PREF_ACCOUNT in private mode and holds only the last-used id; the
     * profile image uses a different file.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_ACCOUNT, Context.MODE_PRIVATE);
    }

    /**
     * Returns every row, but only when a positive last-used id is stored. With none saved (default
     * 0), or on any exception, it returns null rather than an empty list, so callers must check
     * for null.
     */
    public List<Account> getAll(Context context) {
        DatabaseHelper dh;
        AccountDAO accountDAO;
        List<Account> accounts = null;
        SharedPreferences sp;
        int idUltimaConta;
        try {
            dh = new DatabaseHelper(context);
            accountDAO = new AccountDAO(dh.getConnectionSource());
            sp = getSharedPreferences(context);
            idUltimaConta = sp.getInt(LAST_ACCOUNT, 0);
            if (idUltimaConta > 0) {
                accounts = accountDAO.queryForAll();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return accounts;
    }

    /**
     * Reads the stored last-used id, for example 7, and returns the row whose id is 7. It returns
     * null when no id is stored, when no row has that id, or when a database call throws; the
     * exception is logged.
     */
    public Account getLastUsedAccount(Context context) {
        DatabaseHelper dh;
        AccountDAO accountDAO;
        Account account;
        SharedPreferences sp;

        account = null;

        int idUltimaConta = 0;

        try {
            dh = new DatabaseHelper(context);
            accountDAO = new AccountDAO(dh.getConnectionSource());

            sp = getSharedPreferences(context);
            idUltimaConta = sp.getInt(LAST_ACCOUNT, 0);
            if (idUltimaConta > 0) {
                accountDAO.queryForAll();
                account = accountDAO.queryForId((long) idUltimaConta);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return account;
    }

    /**
     * Stores the id that getAll and getLastUsedAccount gate on; an id of 0 or less makes both
     * return null, just as clearing does.
     */
    public void saveLastUsedAccount(Context context, int idAccount) {
        try {
            SharedPreferences preferences = getSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            // On apply, an editor runs its removals before its puts, so the putInt below is the
            // value that ends up stored.
            editor.remove(LAST_ACCOUNT);
            editor.putInt(LAST_ACCOUNT, idAccount);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this already sees the new id.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Removes the key, so later reads fall back to 0 and both getAll and getLastUsedAccount return
     * null.
     */
    public void clearLastUsedAccount(Context context) {
        try {
            SharedPreferences preferences = getSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(LAST_ACCOUNT);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Changes and writes the account argument, not this instance; update matches the row by its
     * id.
     */
    public void saveUpdateFirstAccess(Context context, Account account) {
        try {
            // Set before the update, so the passed object shows 1 even when the update throws and
            // only the log records the failure.
            account.setFirstAccess(1);
            // SUBSTITUI TODOS OS VALORES DA TABELA PELA INFOS QUE ALTEREI
            DatabaseHelper dh = new DatabaseHelper(context);
            AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
            accountDAO.update(account);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAgency() {
        return agency;
    }

    public void setAgency(String agency) {
        this.agency = agency;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountDigit() {
        return accountDigit;
    }

    public void setAccountDigit(String accountDigit) {
        this.accountDigit = accountDigit;
    }

    public int getOwnership() {
        return ownership;
    }

    public void setOwnership(int ownership) {
        this.ownership = ownership;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns null when no password is stored, the decrypted text on success, and "" when
     * decryption throws. In the failure case the password, fingerprint id and digital-login flag
     * are reset on this object only; nothing here writes them back to the database.
     */
    public String getPasswordDecripter() {

        String passwordDecripter = null;
        try {
            if (password != null && !password.isEmpty()) {
                passwordDecripter = KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).decrypt("BRAD_KEY_STORE", password);
            }
        } catch (Exception e) {
            Log.e("getPassword", e.getMessage());

            password = null;
            fingerprintUniqueID = FINGER_NO;
            loginDigital = LOGIN_DIGITAL_DISABLED;
            passwordDecripter = "";


        }

        return passwordDecripter;
    }

    public void setPassword(String password) {
        try {
            // null or "" is stored as null. If encryption throws, no password is stored and digital login is turned off.
            this.password = (password != null && !password.isEmpty()) ? KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).encrypt("BRAD_KEY_STORE", password) : null;
        } catch (Exception e) {
            e.printStackTrace();
            this.password = null;
            fingerprintUniqueID = FINGER_NO;
            loginDigital = LOGIN_DIGITAL_DISABLED;
        }
    }

    public String getFingerprintUniqueID() {
        return fingerprintUniqueID;
    }

    public void setFingerprintUniqueID(String fingerprintUniqueID) {
        this.fingerprintUniqueID = fingerprintUniqueID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


    public int getLoginDigital() {
        return loginDigital;
    }

    public void setLoginDigital(int loginDigital) {
        this.loginDigital = loginDigital;
    }

    public int getCountAccess() {
        return countAccess;
    }

    public void setCountAccess(int countAccess) {
        this.countAccess = countAccess;
    }

    public int getFirstAccess() {
        return firstAccess;
    }

    public void setFirstAccess(int firstAccess) {
        this.firstAccess = firstAccess;
    }

    // OVERRIDE TO STRING
    @Override
    public String toString() {
        return "Account{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", agency='" + agency + '\'' +
                ", account='" + account + '\'' +
                ", accountDigit='" + accountDigit + '\'' +
                ", ownership=" + ownership +
                ", password='" + password + '\'' +
                ", fingerprintUniqueID='" + fingerprintUniqueID + '\'' +
                ", image='" + image + '\'' +
                ", loginDigital=" + loginDigital +
                '}';
    }

    /**
     * Key inside the preferences file named by Account.class.toString(), which is "class "
     * followed by the fully qualified class name, so it is separate from the PREF_ACCOUNT file.
     */
    private static String IMAGE_PROFILE = "IMAGE_PROFILE";

    /**
     * putString with null removes the key, so getImageProfile afterwards returns its null default.
     */
    public static void clearImageProfile() {
        setImageProfile(null);
    }

    public static void setImageProfile(String value) {
        SharedPreferences mPref = IntegradorApplication.getContext().getSharedPreferences(Account.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(IMAGE_PROFILE, value);
        editor.apply();
    }

    /**
     * Returns null when nothing has been stored, or after clearImageProfile.
     */
    public static String getImageProfile() {
        SharedPreferences mPref = IntegradorApplication.getContext().getSharedPreferences(Account.class.toString(), Context.MODE_PRIVATE);
        return mPref.getString(IMAGE_PROFILE, null);
    }
}

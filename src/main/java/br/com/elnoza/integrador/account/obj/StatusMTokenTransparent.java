/*
 * Keeps ORMLite rows of table "d" that tie an account number and an ownership value to a reference
 * string, a status and an encrypted PIN, with static helpers to look up, delete and replace those
 * rows. checkMTokenTransparent must run before Save. It stores its account in the shared static
 * accountCurrent, and Save writes a row only when that field is non-null. Every helper opens its
 * own DatabaseHelper and DAO and prints exceptions instead of throwing, so a failed query comes
 * back as false or null.
 */
package br.com.elnoza.integrador.account.obj;

import android.content.Context;
import android.os.Build;

import br.com.elnoza.integrador.account.obj.dao.StatusMTokenTransparentDAO;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.quatelio.token.Perfil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "d")
public class StatusMTokenTransparent {

    // COLUMNS FROM DATABASE
    public static final String ID = "_d";
    public static final String REF = "e";
    public static final String CONTA = "f";
    public static final String STATUS = "g";
    public static final String PASSWORD = "h";
    public static final String OWNERSHIP = "i";

    private static final String TAG = StatusMTokenTransparent.class.getName();

    /**
     * The only status value written in this class, by Save.
     */
    public static final int STATUS_YES = 1;
    /**
     * Shared by all callers: checkMTokenTransparent sets it and Save reads it. A later check for a
     * different account therefore changes which account Save writes.
     */
    public static Account accountCurrent;

    // FIELDS
    @DatabaseField(columnName = ID, generatedId = true)
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Written by Save from the profile's serial number. checkMTokenTransparent matches its ending,
     * while getRefence matches its full value.
     */
    @DatabaseField(canBeNull = false, columnName = REF)
    private String ref;

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * Stored as an Integer parsed from the account string in Save; the queries compare it against
     * string forms of the account number.
     */
    @DatabaseField(canBeNull = false, columnName = CONTA)
    private Integer conta;

    public Integer getConta() {
        return conta;
    }

    public void setConta(Integer conta) {
        this.conta = conta;
    }

    @DatabaseField(canBeNull = false, columnName = STATUS)
    private Integer status;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Holds the PIN as encrypted by the keystore factory in Save; the getter returns that
     * encrypted text unchanged.
     */
    @DatabaseField(canBeNull = false, columnName = PASSWORD)
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @DatabaseField(canBeNull = false, columnName = OWNERSHIP)
    private int ownership;

    public int getOwnership() {
        return ownership;
    }

    public void setOwnership(int ownership) {
        this.ownership = ownership;
    }

    //verifica se existe uma referencia para a conta
    public static boolean checkMTokenTransparent(Context c, Account account, int ref) {
        // The account becomes accountCurrent for a later Save before anything else runs, so this
        // holds even if the query below fails.
        accountCurrent = account;

        boolean existe = false;

        DatabaseHelper databaseHelper = new DatabaseHelper(c);

        try {

            StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            QueryBuilder<StatusMTokenTransparent, Long> b = statusMTokenTransparentDAO.queryBuilder();
            Where w = b.where();
            // Rows are matched on account number and ownership together; the number is passed as a
            // string.
            w.eq(CONTA, "" + account.getAccount());
            w.and();
            w.eq(OWNERSHIP, account.getOwnership());

            // A ref of 0 or less skips this filter, so any row for the account counts. Otherwise
            // LIKE "%" + ref matches references that end in those digits: ref 45 matches "12345"
            // as well as "45".
            if (ref > 0) {
                w.and();
                w.like(REF, "%" + ref);
            }

            PreparedQuery<StatusMTokenTransparent> preparedQuery = b.prepare();
            StatusMTokenTransparent resultSetFirst = statusMTokenTransparentDAO.queryForFirst(preparedQuery);

            // Only a row with a non-null id counts as existing; a query exception leaves the
            // result false.
            if (resultSetFirst != null) {
                if (resultSetFirst.getId() != null) {
                    existe = true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return existe;
    }

    /**
     * Deletes the row that getRefence finds for exactly this reference string; exceptions are
     * printed, not thrown.
     */
    public static void excluirMTokenTransparent(Context c, String refence) {

        DatabaseHelper databaseHelper = new DatabaseHelper(c);

        try {

            StatusMTokenTransparent registro = getRefence(c, refence);
            StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            statusMTokenTransparentDAO.delete(registro);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the first row for this account number and ownership. Spaces are removed from the
     * number first, so "12 345" matches a row stored as 12345. Only one row is removed even when
     * several match.
     */
    public static void excluirMTokenTransparentAccount(Context c, String conta, int ownership) {

        DatabaseHelper databaseHelper = new DatabaseHelper(c);

        try {

            StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            QueryBuilder<StatusMTokenTransparent, Long> b = statusMTokenTransparentDAO.queryBuilder();
            Where w = b.where();
            w.eq(CONTA, "" + conta.replaceAll(" ", ""));
            w.and();
            w.eq(OWNERSHIP, "" + ownership);

            PreparedQuery<StatusMTokenTransparent> preparedQuery = b.prepare();
            StatusMTokenTransparent resultSetFirst = statusMTokenTransparentDAO.queryForFirst(preparedQuery);

            StatusMTokenTransparentDAO statusMTokenTransparentDAO2 = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            statusMTokenTransparentDAO2.delete(resultSetFirst);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact match on the reference; returns the first matching row, or null when none matches or
     * the query throws.
     */
    public static StatusMTokenTransparent getRefence(Context c, String refence) {
        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        StatusMTokenTransparent resultSetFirst = null;

        try {
            StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            QueryBuilder<StatusMTokenTransparent, Long> b = statusMTokenTransparentDAO.queryBuilder();
            Where w = b.where();
            w.eq(REF, "" + refence);

            PreparedQuery<StatusMTokenTransparent> preparedQuery = b.prepare();
            resultSetFirst = statusMTokenTransparentDAO.queryForFirst(preparedQuery);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return resultSetFirst;
    }

    /**
     * Uses the same account-number and ownership filter as checkMTokenTransparent, without the
     * reference filter; returns the first row or null.
     */
    public static StatusMTokenTransparent getAccount(Context c, Account account) {
        DatabaseHelper databaseHelper = new DatabaseHelper(c);
        StatusMTokenTransparent resultSetFirst = null;

        try {
            StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
            QueryBuilder<StatusMTokenTransparent, Long> b = statusMTokenTransparentDAO.queryBuilder();
            Where w = b.where();
            w.eq(CONTA, "" + account.getAccount());
            w.and();
            w.eq(OWNERSHIP, account.getOwnership());

            PreparedQuery<StatusMTokenTransparent> preparedQuery = b.prepare();
            resultSetFirst = statusMTokenTransparentDAO.queryForFirst(preparedQuery);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return resultSetFirst;
    }

    /**
     * Replaces the row for accountCurrent: once the new row is built, the existing row is deleted
     * and the new one is created. The new row has status yes, the profile's serial number as
     * reference and the PIN encrypted. An exception while building it is printed and leaves the
     * existing row.
     */
    public static void Save(Context context, Perfil perfil, String pin) {

        DatabaseHelper databaseHelper = new DatabaseHelper(context);

        try {

            if (StatusMTokenTransparent.accountCurrent != null) {

                StatusMTokenTransparent novoRegistro = new StatusMTokenTransparent();

                // Integer.parseInt throws for a non-numeric account such as "12-3". The catch
                // below handles it before anything is deleted or written.
                novoRegistro.setConta(Integer.parseInt(StatusMTokenTransparent.accountCurrent.getAccount()));
                novoRegistro.setId(StatusMTokenTransparent.accountCurrent.getId());
                novoRegistro.setStatus(StatusMTokenTransparent.STATUS_YES);
                novoRegistro.setRef("" + perfil.getConfiguracao().getNumSerie());
                novoRegistro.setOwnership(StatusMTokenTransparent.accountCurrent.getOwnership());
                novoRegistro.setPassword(KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).encrypt("BRAD_KEY_STORE", pin));

                // excluirMTokenTransparentAccount catches its own exceptions, so create below
                // still runs even when that delete fails.
                excluirMTokenTransparentAccount(context, StatusMTokenTransparent.accountCurrent.getAccount(), StatusMTokenTransparent.accountCurrent.getOwnership());
                StatusMTokenTransparentDAO statusMTokenTransparentDAO = new StatusMTokenTransparentDAO(databaseHelper.getConnectionSource());
                statusMTokenTransparentDAO.create(novoRegistro);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}

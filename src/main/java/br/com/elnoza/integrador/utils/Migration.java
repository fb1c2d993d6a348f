/*
 * Moves Account rows from one of two legacy SQLite files into the database opened by
 * DatabaseHelper. init looks for contas.db first and only otherwise for contas_crypto.db. It reads
 * every row of table conta through openDB and a fill method, inserts each row with inserir, and
 * deletes the legacy file only when no insert failed. Rows from contas_crypto.db have their text
 * fields decrypted by the SHA1 helper built from the app_name_id string; rows from contas.db are
 * copied as stored. Reading and closing share the one sqliteDatabase handle.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.utils.encripty.aes.Encryption;
import br.com.elnoza.integrador.utils.encripty.sha.SHA1;

import java.util.ArrayList;
import java.util.List;

public class Migration{
    private Context context;
    private DatabaseHelper databaseHelper;

    public static String DB_CONTAS = "contas.db";
    public static String DB_CONTAS_CRYPTO = "contas_crypto.db";
    public static String TABLE_CONTA = "conta";
    private SQLiteDatabase sqliteDatabase;
    /**
     * Column list of the encrypted file, which adds senha and fingerprintUniqueID to the columns
     * of the plain file.
     */
    private String[] columns = {"_id",
            "nome",
            "agencia",
            "conta",
            "digito",
            "titular",
            "senha",
            "fingerprintUniqueID"};

    private String[] columnsOld = {"_id",
            "nome",
            "agencia",
            "conta",
            "digito",
            "titular"};

    public Encryption encryption;
    public SHA1 sha1;
    /**
     * Set by inserir on any failure and reset at the start of each init, so it reflects only the
     * current run.
     */
    private boolean insertFailed;

    public Migration(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(context);

        encryption = br.com.elnoza.integrador.utils.Util.createCipher();
        try {
            // If this fails, sha1 stays null. fillOldTableCrypt then throws, and init keeps the
            // source file.
            sha1 = new SHA1(context.getString(R.string.app_name_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void init() {
        List<Account> listaContas = null;
        insertFailed = false;
        // When contas.db exists, contas_crypto.db is not looked at in this call, even if it also
        // exists.
        if (SQLiteHelper.checkExist(context, DB_CONTAS)) {
            try {
                listaContas = getAllOldTable();
                for (int i = 0; i < listaContas.size(); i++) {
                    Account contaModel = listaContas.get(i);
                    inserir(contaModel);
                }
                // Deletion happens only if reading and every insert succeeded, so a failed row is
                // kept in the source for a later call.
                if (!insertFailed) {
                    context.deleteDatabase(DB_CONTAS);
                }
            } catch (Exception ex) {
                // Any exception while reading, not only a missing file, ends here, and the source
                // file is then kept.
                Log.e("ERROR", "DATABASE NOT EXIST");
            }
        } else if (SQLiteHelper.checkExist(context, DB_CONTAS_CRYPTO)) {
            try {
                Log.i("MIGRATION","ENTROU NA  MIGRACAO" );
                listaContas = getAllOldTableCrypt();
                for (int i = 0; i < listaContas.size(); i++) {
                    Account contaModel = listaContas.get(i);
                    inserir(contaModel);
                }
                if (!insertFailed) {
                    context.deleteDatabase(DB_CONTAS_CRYPTO);
                }
                Log.i("MIGRATION","SAIU DA  MIGRACAO" );
            } catch (Exception ex) {
                Log.e("ERROR", "DATABASE NOT EXIST");
            }
        }
    }

    public void openDB(String db) {
        // Closes any handle still open, so opening a second file does not leave the first one
        // open.
        if (sqliteDatabase != null) {
            if (sqliteDatabase.isOpen() == true) {
                sqliteDatabase.close();
            }
        }

        try {
            PackageManager m = context.getPackageManager();
            PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
            // If opening fails, the error is only printed and sqliteDatabase keeps its previous
            // value, which may be null or closed. The query that follows then throws into init's
            // catch.
            sqliteDatabase = SQLiteDatabase.openDatabase(context.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if(sqliteDatabase != null){
            if(sqliteDatabase.isOpen() == true){
                sqliteDatabase.close();
            }
        }
    }

    /**
     * Failures are printed and swallowed so the remaining accounts are still migrated. A row
     * already copied by an earlier call is skipped, so a retry can finish and delete the source.
     */
    public void inserir(Account account) {
        try {
            AccountDAO accountDAO = new AccountDAO(databaseHelper.getConnectionSource());
            // createIfNotExists looks the account up by its id, which the fill methods copy from
            // _id.
            accountDAO.createIfNotExists(account);
        } catch (Exception ex) {
            insertFailed = true;
            ex.printStackTrace();
        }
    }

    public List<Account> getAllOldTableCrypt(){
        openDB(DB_CONTAS_CRYPTO);

        List<Account> lista = new ArrayList<Account>();
        Cursor cursor = sqliteDatabase.query(TABLE_CONTA, columns, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            // Reads rows in cursor order. An exception from fillOldTableCrypt leaves this loop, so
            // no partly built list is returned.
            while (cursor.isAfterLast() == false) {
                Account model = fillOldTableCrypt(cursor);
                lista.add(model);
                cursor.moveToNext();
            }
        }

        cursor.close();
        close();
        return lista;
    }


    /**
     * If any decrypt fails, an exception is thrown so no partly filled account is returned.
     */
    public Account fillOldTableCrypt(Cursor cursor) {
        Account conta = new Account();
        try {
            conta.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            conta.setName(sha1.decrypted(cursor.getString(cursor.getColumnIndex("nome"))));
            conta.setAgency(sha1.decrypted(cursor.getString(cursor.getColumnIndex("agencia"))));
            conta.setAccount(sha1.decrypted(cursor.getString(cursor.getColumnIndex("conta"))));
            conta.setAccountDigit(sha1.decrypted(cursor.getString(cursor.getColumnIndex("digito"))));
            conta.setOwnership(cursor.getInt(cursor.getColumnIndex("titular")));
            // Defaults for an account with no stored senha: login digital 0 and fingerprint marker
            // "no".
            conta.setLoginDigital(0);
            conta.setFingerprintUniqueID("no");

            String senha = cursor.getString(cursor.getColumnIndex("senha"));
            if(Strings.isNullOrWhite(senha) == false){
                conta.setLoginDigital(1);
                conta.setFingerprintUniqueID("yes");
                // A failed password decrypt is only logged. The account is still returned with
                // login digital 1 and "yes", but without a password.
                try{
                    conta.setPassword(sha1.decrypted(senha)) ;
                } catch (Exception e){
                    Log.e("Migration", e.getMessage());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }

        return conta;
    }


    /**
     * Same flow as getAllOldTableCrypt, run on contas.db with its shorter column list.
     */
    public List<Account> getAllOldTable() {
        openDB(DB_CONTAS);

        List<Account> lista = new ArrayList<Account>();
        Cursor cursor = sqliteDatabase.query(TABLE_CONTA, columnsOld, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                Account model = fillOldTable(cursor);
                lista.add(model);
                cursor.moveToNext();
            }
        }

        cursor.close();
        close();
        return lista;
    }

    /**
     * Copies the plain columns as stored. Password, login digital and fingerprint fields are not
     * set here and keep whatever defaults Account gives them.
     */
    private Account fillOldTable(Cursor cursor) {
        Account conta = new Account();
        conta.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        conta.setName(cursor.getString(cursor.getColumnIndex("nome")));
        conta.setAgency(cursor.getString(cursor.getColumnIndex("agencia")));
        conta.setAccount(cursor.getString(cursor.getColumnIndex("conta")));
        conta.setAccountDigit(cursor.getString(cursor.getColumnIndex("digito")));
        conta.setOwnership(cursor.getInt(cursor.getColumnIndex("titular")));
        return conta;
    }

}

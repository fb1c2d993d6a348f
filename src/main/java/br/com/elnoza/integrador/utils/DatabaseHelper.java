/*
 * Opens the app's ORMLite SQLite database, creating the four entity tables on first run and
 * bringing older files forward on upgrade. onUpgrade reruns onCreate so that missing tables exist.
 * It then adds the j, k, l and ca columns to table "a" when columnExists does not find them, and
 * seeds StatusSecurityKey from the configured profiles when that table is empty. Last, it rewrites
 * account passwords for files from versions 5 to 7. Errors are logged or printed, not thrown.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.nfc.Withdrawal;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context){
        // Raising version 8 makes the framework call onUpgrade for files stored at a lower
        // version.
        super(context, "contas_crypto_2.db", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        // One try covers all four calls, so a failure skips every table after it and is only
        // printed.
        try {

            //Aqui utilizamos a classe TableUtils do ORMLite para criar as tabelas caso elas não existam
            TableUtils.createTableIfNotExists(connectionSource, StatusMTokenTransparent.class);

            TableUtils.createTableIfNotExists(connectionSource, StatusSecurityKey.class);

            TableUtils.createTableIfNotExists(connectionSource, Account.class);

            TableUtils.createTableIfNotExists(connectionSource, Withdrawal.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldV, int newV) {
        // Rerunning onCreate does no harm on existing tables, since only missing ones are created.
        // It makes sure the tables queried below exist, unless their creation fails.
        onCreate(sqliteDatabase, connectionSource);

        // j and k are handled as a pair: both are added, and every account is set to login digital
        // 1, only when neither column is found. If just one of them exists, this whole block is
        // skipped.
        if (!columnExists(sqliteDatabase, "j") && !columnExists(sqliteDatabase, "k")){
            alterTable(sqliteDatabase, "j", "INTEGER");
            alterTable(sqliteDatabase, "k", "TEXT");

            try {
                AccountDAO accountDAO = new AccountDAO(connectionSource);
                List<Account> list = accountDAO.queryForAll();

                for(Account account: list) {
                    account.setLoginDigital(1);
                    accountDAO.update(account);
                }
            }catch ( Exception ex) {
                Log.e(Account.class.toString(), "ERROR UPDATE ACCOUNT");
            }
        }

        if (!columnExists(sqliteDatabase, "l")) {
            alterTable(sqliteDatabase, "l", "INTEGER");
        }

        if (!columnExists(sqliteDatabase, "ca")) {
            alterTable(sqliteDatabase, "ca", "INTEGER");
        }

        try {
            StatusSecurityKeyDAO statusSecurityKeyDAO = new StatusSecurityKeyDAO(connectionSource);
            List<StatusSecurityKey> list = statusSecurityKeyDAO.queryForAll();
            // Seeding only an empty table keeps keys from being duplicated. Each profile's serial
            // number becomes ref as a decimal string, and its name becomes name.
            if(list.size()==0){
                Perfil[] perfis = GerenciadorConfig.current().getPerfis();
                for(Perfil perfil : perfis) {
                    StatusSecurityKey statusSecurityKey = new StatusSecurityKey();
                    statusSecurityKey.setRef(Long.toString(perfil.getConfiguracao().getNumSerie()));
                    statusSecurityKey.setName(perfil.getNome());

                    try {
                        statusSecurityKeyDAO = new StatusSecurityKeyDAO(connectionSource);
                        statusSecurityKeyDAO.create(statusSecurityKey);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs only for files upgraded from versions 5, 6 or 7. It shares the try above, so an
            // exception while seeding skips it.
            if (oldV >= 5 && oldV < 8) {
                migrarCriptografiaSenhaContas();
            }

        }catch ( Exception ex) {
            Log.e(Account.class.toString(), "ERROR UPDATE SECURITY KEY");
        }
    }

    @Override
    public void close() {
        super.close();
    }


    public void alterTable(SQLiteDatabase sqliteDatabase, String columnName, String type){
        try {
            // Failures, such as adding a column that is already present, are only printed.
            sqliteDatabase.execSQL(String.format("ALTER TABLE %s ADD %s %s", "a", columnName, type));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a one-row query on table "a" and returns true only when the column index is above 0.
     * Any exception, such as a missing table, gives false.
     */
    private boolean columnExists(SQLiteDatabase sqliteDatabase, String column){
        try{
            Cursor cursor = sqliteDatabase.rawQuery(String.format("SELECT * FROM %s LIMIT 1", "a"), null);
            if(cursor.getColumnIndex(column) > 0){
                cursor.close();
                return true;
            }else{
                cursor.close();
                return false;
            }
        } catch (Exception e){
            return false;
        }
    }

    // Passa a senha armazenada de cada conta pelo decrypt do cipher da aplicação e salva a conta.
    private void migrarCriptografiaSenhaContas(){
        try {
            AccountDAO dao = new AccountDAO(getConnectionSource());
            List<Account> list = dao.queryForAll();
            for (Account account : list) {
                String senhaEncrypt = account.getPassword();

                // Each account is saved right after its own decrypt. An exception therefore stops
                // the loop with earlier accounts already rewritten and later ones unchanged.
                if (senhaEncrypt != null && !senhaEncrypt.isEmpty()) {

                    String senha = Util.createCipher().decrypt(senhaEncrypt);

                    // Seta a senha na conta
                    account.setPassword(senha);
                    dao.update(account);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Abre um banco SQLite de uma tabela, criada com o SQL dado; numa versão nova a tabela é
 * descartada com o SQL de remoção e criada de novo.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private final String sqlCreate;
    private final String sqlDrop;

    public SQLiteHelper(Context context, String name, int version, String sqlCreate, String sqlDrop) {
        super(context, name, null, version);
        this.sqlCreate = sqlCreate;
        this.sqlDrop = sqlDrop;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(sqlDrop);
        onCreate(db);
    }

    /** Diz se o arquivo do banco com esse nome existe. */
    public static boolean checkExist(Context context, String name) {
        return context.getDatabasePath(name).exists();
    }
}

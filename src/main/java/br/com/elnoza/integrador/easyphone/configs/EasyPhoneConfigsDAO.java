/*
 * Persists EasyPhoneConfigs in a SQLite table intended to hold one row, with one text column per
 * prefix and one int column per pause count. The constructor opens a writable database, and each
 * of get, addOrUpdate and remover closes it before returning. An instance therefore serves exactly
 * one of those calls, so create a new DAO for each operation.
 */
package br.com.elnoza.integrador.easyphone.configs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.elnoza.integrador.utils.SQLiteHelper;

public class EasyPhoneConfigsDAO {

    private SQLiteDatabase sqLiteDatabase;
    private Context context;

    public EasyPhoneConfigsDAO(Context context) {
        // The database file name, schema version 1, the statement that creates the table and the
        // statement that drops it all go to SQLiteHelper.
        SQLiteHelper dbHelper = new SQLiteHelper(
                context
                , "fonefacil.db"
                , 1
                , "CREATE TABLE fonefacil(prefixCapitais text not null, prefixDemais text not null, prefixExterior text not null, qtdPausesCapitais int not null, qtdPausesDemais int not null, qtdPausesExterior int not null)"
                , "DROP TABLE IF EXISTS fonefacil");
        sqLiteDatabase = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Skips the close when the database is already closed, as it is after any of the operations.
     */
    public void close() {
        if (sqLiteDatabase.isOpen()) {
            sqLiteDatabase.close();
        }
    }

    /**
     * Walks every row and keeps the last one filled, so with several rows the final row in query
     * order wins. An empty table leaves config null, and the defaults are returned instead.
     */
    public EasyPhoneConfigs get() {
        Cursor c = sqLiteDatabase.rawQuery("select * from fonefacil", null);

        EasyPhoneConfigs config = null;
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                config = fill(c);
                c.moveToNext();
            }
        }

        c.close();
        close();

        if (config == null) {
            config = new EasyPhoneConfigs();
        }

        return config;
    }

    public void addOrUpdate(EasyPhoneConfigs easyPhoneConfigs) {

        ContentValues contentValues = new ContentValues();
        contentValues.put("prefixCapitais", easyPhoneConfigs.getPrefixoCapitais());
        contentValues.put("prefixDemais", easyPhoneConfigs.getPrefixoDemais());
        contentValues.put("prefixExterior", easyPhoneConfigs.getPrefixoExterior());
        contentValues.put("qtdPausesCapitais", easyPhoneConfigs.getQtdPausesCapitais());
        contentValues.put("qtdPausesDemais", easyPhoneConfigs.getQtdPausesDemais());
        contentValues.put("qtdPausesExterior", easyPhoneConfigs.getQtdPausesExterior());

        // Only whether any row exists matters here, so the cursor is closed right away.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from fonefacil", null);
        boolean isFirst = cursor.moveToFirst();
        cursor.close();

        // Update the existing row if there is one, otherwise insert
        if (!isFirst) {
            sqLiteDatabase.insert("fonefacil", null, contentValues);
        } else {
            // A null where clause updates every row, so all existing rows end up holding the given
            // settings.
            sqLiteDatabase.update("fonefacil", contentValues, null, null);
        }

        close();
    }

    /**
     * Deletes all rows; a later get on a new DAO then yields the defaults.
     */
    public void remover() {
        sqLiteDatabase.delete("fonefacil", null, null);
        close();
    }

    /**
     * Columns are found by name, so the column order of select * does not matter.
     */
    private EasyPhoneConfigs fill(Cursor cursor) {
        return new EasyPhoneConfigs(
                cursor.getString(cursor.getColumnIndex("prefixCapitais")),
                cursor.getString(cursor.getColumnIndex("prefixDemais")),
                cursor.getString(cursor.getColumnIndex("prefixExterior")),
                cursor.getInt(cursor.getColumnIndex("qtdPausesCapitais")),
                cursor.getInt(cursor.getColumnIndex("qtdPausesDemais")),
                cursor.getInt(cursor.getColumnIndex("qtdPausesExterior")));
    }
}

/*
 * Base class for DAOs that read rows from a SQLite file in the app's files directory into a list
 * of T. A subclass builds the SQL text and calls fillList. fillList opens the database, turns each
 * cursor row into a T through the subclass's fill, then closes the database again.
 */
package br.com.elnoza.integrador.service.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class to create the DATA ACCESS OBJECT
 */
public abstract class RedeAtendimentoDAO<T> implements Serializable {
    protected SQLiteDatabase sqLiteDatabase;
    private static final String DATABASE_NAME = "bradesco_ra.sqlite";

    /**
     * Every fillList call reuses this same list, so a list a subclass returned changes on the next
     * query.
     */
    protected List<T> list = new ArrayList<>();


    private Context mContext;

    public RedeAtendimentoDAO (Context context) {
        this.mContext = context;
    }

    protected abstract T fill(Cursor c);

   /**
    * Opens files/databases/DATABASE_NAME only when no open handle exists, without localized
    * collators.
    */
   private void openDatabase() {
        if (sqLiteDatabase == null || !sqLiteDatabase.isOpen()) {
            sqLiteDatabase = SQLiteDatabase.openDatabase(
                    mContext.getFilesDir() + File.separator + "databases" + File.separator + DATABASE_NAME
                    , null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }
    }

   private void closeDatabse() {
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen() ) {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }

    /**
     * Populates the local list based on the query performed by DAO
     *
     * @param query Refers to the SQL REQUEST informed in DAO
     */

    protected void fillList(String query) {
        // Clearing first keeps rows from the previous query out of the result.
        list.clear();
        openDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery( query, null );
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                T data = fill(cursor);
                // When fill returns null the row is skipped, so subclasses can drop rows.
                if (data != null) {
                    list.add(data);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        // The database is closed after each query, so every call opens the file again.
        closeDatabse();
    }

}

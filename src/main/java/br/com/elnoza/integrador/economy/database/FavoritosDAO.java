/*
 * Stores favorite publications in a local SQLite table and reads them back as Favoritos objects.
 * Every public method gets the database lazily through getDB, runs one query, insert or delete,
 * and then closes the database, so each call opens its own connection and callers need no open or
 * close step. Query methods turn each cursor row into an object through fill, which reads columns
 * by name. Lookups by file or id that match nothing return a freshly constructed Favoritos instead
 * of null.
 */
package br.com.elnoza.integrador.economy.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.elnoza.integrador.economy.obj.Favoritos;
import br.com.elnoza.integrador.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The table is created with an autoincrement id, four non-null text columns and an int tipo,
 * inside database file favoritos.sqlite at version 1.
 */
public class FavoritosDAO {
	private Activity activity;
	/**
	 * Opened on demand by getDB and closed at the end of each public method.
	 */
	private SQLiteDatabase db;
	private SQLiteHelper dbHelper;
	
	public FavoritosDAO(Context context, Activity activity){
		this.activity = activity;
		dbHelper = new SQLiteHelper(activity, "favoritos.sqlite", 1, "CREATE TABLE favoritos(id integer primary key autoincrement, " +
																  "arquivo string not null, " +
																  "datapub string not null, " +
																  "titulo string not null, " +
																  "descricao string not null, " +
																  "tipo int not null)", 
											   "DROP TABLE IF EXISTS favoritos");
	}
	
	public FavoritosDAO(Activity activity){
		this.activity = activity;
		dbHelper = new SQLiteHelper(activity, "favoritos.sqlite", 1, "CREATE TABLE favoritos(id integer primary key autoincrement, " +
																  "arquivo string not null, " +
																  "datapub string not null, " +
																  "titulo string not null, " +
																  "descricao string not null, " +
																  "tipo int not null)", 
											   "DROP TABLE IF EXISTS favoritos");
	}
	
	public void close(){
		if (getDB().isOpen()){
			getDB().close();
		}
	}
	
	/**
	 * Reopens a writable database whenever the field is null or was closed by an earlier call,
	 * which is what lets every method close the database when it finishes.
	 */
	private SQLiteDatabase getDB(){
		if ((db==null) || (!db.isOpen())){
			db = dbHelper.getWritableDatabase();
		}
		return db;
	}
	
	/**
	 * Rows come back in ascending id order. An empty table yields an empty list, not null.
	 */
	public List<Favoritos> getAll() {
		List<Favoritos> lista = new ArrayList<Favoritos>();
		
		Cursor c = getDB().rawQuery("select * from favoritos order by id", null);
		if (c.moveToFirst()){
			while (!c.isAfterLast()){
				lista.add(fill(c));
				c.moveToNext();
			}
		}
		
		c.close();
		close();
		return lista;
	}
	
	/**
	 * Returns only rows whose tipo equals the argument; no match gives an empty list.
	 */
	public List<Favoritos> getByTipo(int tipo) {
		List<Favoritos> lista = new ArrayList<Favoritos>();
		
		String sql = "select * from favoritos where tipo = ?";
		sql = sql.replace("?", String.valueOf(tipo));
		
		Cursor c = getDB().rawQuery(sql, null);
		if (c.moveToFirst()){
			while (!c.isAfterLast()){
				lista.add(fill(c));
				c.moveToNext();
			}
		}
		
		c.close();
		close();
		return lista;
	}
	
	/**
	 * Matches on the arquivo column. With no match the new Favoritos built above is returned
	 * unchanged; with several matches each row overwrites the last, so the highest-positioned row
	 * wins.
	 */
	public Favoritos getByNome(String url) {
		Favoritos favorito = new Favoritos();
		
		String sql = "select * from favoritos where arquivo = ?";
		
		Cursor c = getDB().rawQuery(sql, new String[]{url});
		if (c.moveToFirst()){
			while (!c.isAfterLast()){
				favorito = fill(c);
				c.moveToNext();
			}
		}
		
		c.close();
		close();
		return favorito;
	}
	
	/**
	 * Same no-match and multi-match behaviour as getByNome, keyed on id instead.
	 */
	public Favoritos getById(int id){
		Favoritos favorito = new Favoritos();
		
		String sql = "select * from favoritos where id=?";
		sql = sql.replace("?", String.valueOf(id));
		
		Cursor c = getDB().rawQuery(sql, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				favorito = fill(c);
				c.moveToNext();
			}
		}
		
		c.close();
		close();
		return favorito;
	}
	
	/**
	 * Deleting an id that does not exist removes nothing and raises no error.
	 */
	public void remover(int id) {
		getDB().delete("favoritos", "id=?", new String[]{String.valueOf(id)});
		close();
	}
	
	public void inserir(Favoritos favorito) {
		ContentValues cv = new ContentValues();
		cv.put("arquivo", favorito.getArquivo());
		cv.put("datapub", favorito.getData());
		cv.put("titulo", favorito.getTitulo());
		cv.put("descricao", favorito.getDescricao());
		cv.put("tipo", favorito.getType());
		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
		// written back to the object as an int.
		favorito.setId((int)getDB().insert("favoritos", null, cv));
		
		close();
	}
	
	/**
	 * Maps one cursor row to the Favoritos constructor in the order id, datapub, titulo,
	 * descricao, arquivo, tipo. The id is read as a long and narrowed to int.
	 */
	private Favoritos fill(Cursor c) {
		Favoritos favorito = new Favoritos(	(int)c.getLong(c.getColumnIndex("id")), 
											c.getString(c.getColumnIndex("datapub")),
											c.getString(c.getColumnIndex("titulo")),
											c.getString(c.getColumnIndex("descricao")),
											c.getString(c.getColumnIndex("arquivo")),
											c.getInt(c.getColumnIndex("tipo")));
	    	
	    return favorito;
	}

}

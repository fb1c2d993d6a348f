/*
 * Loads agency rows from a SQLite file under the app's files directory, builds an Agencia for each
 * with its distance from a reference point, and returns the nearest ones. The database handle is
 * static and shared, and each entry point reopens it when it is null or closed. Callers set limit,
 * latitude and longitude before calling getATMsMaisProximasSync, which reads, sorts, trims and
 * closes the handle.
 */
package br.com.elnoza.integrador.ford;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.service.obj.Haversine;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgenciasSyncDAO {

	/**
	 * Shared by every instance, so close() on one instance closes it for all until some instance
	 * reopens it.
	 */
	private static SQLiteDatabase db;
	private Cursor c;
	private List<Agencia> lista;
	/**
	 * Stays 0 unless setLimit is called, and a limit of 0 returns an empty list.
	 */
	private int limit;
	private double latitude;
	private double longitude;

	public AgenciasSyncDAO() {
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openDatabase(IntegradorApplication.getInstance().getFilesDir() + "/databases/bradesco_ra.sqlite", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}

		lista = new ArrayList<Agencia>();
	}

	public AgenciasSyncDAO(Activity activity) {
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openDatabase(IntegradorApplication.getInstance().getFilesDir() + "/databases/bradesco_ra.sqlite", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}

		lista = new ArrayList<Agencia>();
	}

	/**
	 * Reads rows whose tipo_agencia is '2', sorts them by distance, and appends the first limit of
	 * them to the instance list. For example, with limit 3 and 10 rows, the 3 closest are
	 * returned.
	 */
	public List<Agencia> getATMsMaisProximasSync() {
		List<Agencia> listaAgencias = new ArrayList<Agencia>();
		int i = 0;
		
		if (db == null || !db.isOpen()) {
			db = SQLiteDatabase.openDatabase(IntegradorApplication.getInstance().getFilesDir() + "/databases/bradesco_ra.sqlite", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		c = db.rawQuery("select * from agencia where tipo_agencia='2'", null);
		
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				listaAgencias.add(fill(c, this.latitude, this.longitude));
				
				c.moveToNext();
			}
		}
		
		c.close();
		
		// Double.compare sorts in ascending order, so the smallest distance comes first.
		Collections.sort(listaAgencias, new Comparator<Agencia>() {
			@Override
			public int compare(Agencia ag1, Agencia ag2) {
				return Double.compare(ag1.getDistancia(), ag2.getDistancia());
			}
		});
		
		// Also stops at the list size, so a limit above the row count returns every row.
		for (i=0; i<this.limit && i<listaAgencias.size(); i++) {
			lista.add(listaAgencias.get(i));
		}
				
		// Closes the shared handle, so a later call on any instance relies on the reopen check
		// above.
		close();
		
		return lista;
	}

	public void close() {
		if (db.isOpen()) {
			db.close();
		}
	}

	public Agencia fill(Cursor c, double latitude, double longitude) {
		Agencia agencia = new Agencia();

		agencia.setId(c.getLong(c.getColumnIndex("id")));
		agencia.setTelefone(c.getString(c.getColumnIndex("telefone")));
		agencia.setDdd(c.getInt(c.getColumnIndex("ddd")));
		agencia.setHorario(c.getString(c.getColumnIndex("horario")));
		agencia.setAgenciaNumero(c.getString(c.getColumnIndex("agencia_numero")));
		agencia.setNome(c.getString(c.getColumnIndex("nome")));
		agencia.setTipoAgencia(c.getString(c.getColumnIndex("tipo_agencia")));
		agencia.setEndereco(c.getString(c.getColumnIndex("endereco")));
		agencia.setLatitude(c.getFloat(c.getColumnIndex("latitude")));
		agencia.setLongitude(c.getFloat(c.getColumnIndex("longitude")));
		agencia.setBairro(c.getInt(c.getColumnIndex("bairro_id")));
		agencia.setEstado(c.getString(c.getColumnIndex("estado_id")));
		agencia.setCidade(c.getInt(c.getColumnIndex("cidade_id")));
		agencia.setCep(formatCEP(c.getString(c.getColumnIndex("cep"))));

		// The row's coordinates are read again here as double for the distance, though they are
		// stored on the Agencia as float.
		Haversine hv = new Haversine(c.getDouble(c.getColumnIndex("latitude")), 
				c.getDouble(c.getColumnIndex("longitude")), 
				latitude, 
				longitude);
		
		agencia.setDistancia(hv.calculate());

		return agencia;
	}
	
	private String formatCEP(String cep) {
		new DecimalFormat("00000000");
		
		// Strips every space from the postal code.
		return cep.replace(" ", "");
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
}

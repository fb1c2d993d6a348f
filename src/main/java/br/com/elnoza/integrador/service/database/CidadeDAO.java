/*
 * Loads cities from the local SQLite database for one state, keeping only cities that appear in
 * the agencia table, and looks up a single city by id. Both queries go through the inherited
 * fillList, which refills the shared list field, so each call replaces what an earlier call
 * returned.
 */
package br.com.elnoza.integrador.service.database;

import android.content.Context;
import android.database.Cursor;

import br.com.elnoza.integrador.service.obj.Cidade;

import java.util.Collections;
import java.util.List;

/**
 * Receives SQL REQUEST included by creator to read the cities to be listed in screen.
 */
public class CidadeDAO extends RedeAtendimentoDAO <Cidade> {

    /**
     * The GROUP BY keeps one row per city even when several agencia rows point to it; #ESTADO_ID
     * is replaced as text by getByUF.
     */
    private static final String SQL_BY_UF = "" +
                "SELECT cidade.id, cidade.estado_id, cidade.nome " +
            "FROM cidade JOIN agencia ON cidade.id = agencia.cidade_id " +
            "WHERE cidade.estado_id = #ESTADO_ID " +
            "GROUP BY cidade.id, cidade.estado_id, cidade.nome " +
            "ORDER BY cidade.nome";

    /**
     * The id is appended after this text, so the WHERE clause must stay last.
     */
    private static final String SQL_BY_ID = "SELECT * FROM cidade WHERE id = ";


    public CidadeDAO(Context context) {
        super(context);
    }

    /**
     * Collections.sort reorders the rows in memory by Cidade's natural ordering, after the SQL
     * ORDER BY.
     */
    public List<Cidade> getByUF(String ufId ) {
        String query = SQL_BY_UF.replace("#ESTADO_ID" , ufId);
        fillList( query  );
        Collections.sort( list );
        return list;
    }

    /**
     * Returns the first row, or null when no city has that id.
     */
    public Cidade getById(int cidadeId ) {
        String query = SQL_BY_ID + cidadeId;
        fillList( query );
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    protected Cidade fill(Cursor c) {
        return new Cidade(
                c.getLong(c.getColumnIndex("id"))
                , c.getString(c.getColumnIndex("nome"))
                , c.getString(c.getColumnIndex("estado_id")));
    }

}

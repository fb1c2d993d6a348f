package br.com.elnoza.integrador.service.database;

import android.content.Context;
import android.database.Cursor;

import br.com.elnoza.integrador.service.obj.Bairro;
import br.com.elnoza.integrador.utils.Strings;

import java.util.Collections;
import java.util.List;

/**
 * DAO para acesso e retorno de todos os registros de
 * Bairro de acordo com a parametrização do SQL
 */

public class BairroDAO   extends RedeAtendimentoDAO<Bairro> {

    /**
     * Only neighbourhoods with at least one agency and a non-blank name are returned. The join
     * yields one row per agency, so DISTINCT is what keeps each neighbourhood once.
     */
    private static final String SQL_BY_CITY = "" +
            "SELECT distinct bairro.id, bairro.cidade_id, UPPER(TRIM(bairro.nome)) as nome " +
            "FROM bairro JOIN agencia ON bairro.id = agencia.bairro_id " +
            "WHERE bairro.cidade_id = %s AND ifnull(trim(bairro.nome), '') <> '' "+
            "ORDER BY UPPER(TRIM(bairro.nome)) ASC";

    private static final String SQL_BY_ID = "" +
            "SELECT id, cidade_id, nome " +
            "FROM bairro " +
            "WHERE id = %s";

    public BairroDAO(  Context context ) {
        super(context);
    }

    /**
     * retorna a lista de bairro de uma determinada cidade
     *
     * @param cidadeId codigo da cidade a ser feito o filtro de bairro
     * @return lista de bairro de uma determinada cidade
     */

    public List<Bairro> getByCidade( int cidadeId ){
        // For example, cidadeId 42 gives "WHERE bairro.cidade_id = 42".
        String query = String.format(SQL_BY_CITY, Integer.toString(cidadeId ) );
        fillList( query );
        // Re-sorts with Bairro's own ordering on top of the SQL ORDER BY.
        Collections.sort( list );
        // This is the DAO's shared list, which the next query on this instance clears and refills.
        return list;
    }

    /**
     * retorna o bairro correspondente ao id informado
     *
     * @param bairroId codigo do bairro para a execução do filtro
     * @return bairro correspondente ao id informado
     */
    public Bairro getById( int bairroId ) {
        String query = String.format(SQL_BY_ID, Integer.toString(bairroId));
        fillList(query);
        // Returns null when no row matches or the row's name is blank, because fill drops blank
        // names.
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    protected Bairro   fill(Cursor cursor) {
        // A null or blank name makes fillList skip the row. Other names are stored trimmed.
        String nome = cursor.getString(cursor.getColumnIndex("nome"));
        return Strings.isNullOrWhite( nome ) ? null : new Bairro(
            cursor.getLong(cursor.getColumnIndex("id"))
            , nome.trim()
            , cursor.getInt(cursor.getColumnIndex("cidade_id")));

    }
}

package br.com.elnoza.integrador.service.database;

import android.content.Context;
import android.database.Cursor;

import br.com.elnoza.integrador.service.obj.Servicos;

import java.util.List;

/**
 * DAO to access and return all records of Services according to SQL parameterization.
 */

public class ServicosDAO extends RedeAtendimentoDAO<Servicos> {

    /**
     * The alias "agencia" means servicos_agencia. The query ends at "agencia_id = " and the id is
     * appended, e.g. 15 gives "agencia.agencia_id = 15".
     */
    private static final String SQL_BY_AGENCY = ""
            + "SELECT agencia.servico_id, agencia.agencia_id, servicos.name "
                + "FROM servicos_agencia agencia, servicos "
                + "WHERE servicos.id = agencia.servico_id "
                + "AND agencia.agencia_id = ";

    public ServicosDAO(Context context) {
        super(context);
    }

    /* returns the list of all available services in a certain Agency */
    public List<Servicos> getServicos(int agencia_id ){
        fillList( SQL_BY_AGENCY + agencia_id  );
        // Unsorted, in SQLite's row order. The list is reused by the next query.
        return list;
    }

    @Override
	protected Servicos fill(Cursor c) {
        return new Servicos(
                c.getInt(c.getColumnIndex("servico_id"))
                ,c.getInt(c.getColumnIndex("agencia_id"))
                ,c.getString(c.getColumnIndex("name"))
        );
    }

}

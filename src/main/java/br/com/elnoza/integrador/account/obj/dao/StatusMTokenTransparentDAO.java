/*
 * Provides ORMLite data access for StatusMTokenTransparent rows keyed by Long, built in the same
 * order as the other DAOs: bind the connection source, then call initialize().
 */
package br.com.elnoza.integrador.account.obj.dao;

import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class StatusMTokenTransparentDAO extends BaseDaoImpl<StatusMTokenTransparent, Long> {

    public StatusMTokenTransparentDAO(ConnectionSource cs) throws SQLException {
        super(StatusMTokenTransparent.class);
        setConnectionSource(cs);
        initialize();
    }
}

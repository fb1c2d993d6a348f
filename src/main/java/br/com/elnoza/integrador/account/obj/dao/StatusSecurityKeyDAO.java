/*
 * Gives ORMLite access to StatusSecurityKey rows keyed by Long; initialize() runs last because it
 * needs the connection source set just before it.
 */
package br.com.elnoza.integrador.account.obj.dao;

import br.com.elnoza.integrador.account.obj.StatusSecurityKey;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class StatusSecurityKeyDAO extends BaseDaoImpl<StatusSecurityKey, Long> {

    public StatusSecurityKeyDAO(ConnectionSource cs) throws SQLException {
        super(StatusSecurityKey.class);
        setConnectionSource(cs);
        initialize();
    }
}

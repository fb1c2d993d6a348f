/*
 * ORMLite DAO for Withdrawal rows keyed by Long; the constructor binds the connection source, then
 * initializes before use.
 */
package br.com.elnoza.integrador.nfc;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class WithDrawalDAO extends BaseDaoImpl<Withdrawal, Long> {
    public WithDrawalDAO(ConnectionSource cs) throws SQLException
    {
        super(Withdrawal.class);
        setConnectionSource(cs);
        initialize();
    }
}

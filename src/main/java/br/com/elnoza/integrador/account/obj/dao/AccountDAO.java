/*
 * Provides ORMLite data access for Account rows with Long ids; the constructor sets the connection
 * source before initialize(), which requires it.
 */
package br.com.elnoza.integrador.account.obj.dao;

import br.com.elnoza.integrador.account.obj.Account;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class AccountDAO extends BaseDaoImpl<Account, Long> {

    public AccountDAO(ConnectionSource cs) throws SQLException {
        super(Account.class);
        setConnectionSource(cs);
        initialize();
    }
}

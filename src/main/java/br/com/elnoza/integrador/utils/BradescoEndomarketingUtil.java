/*
 * Loads every Account row through AccountDAO and copies name, agency, account and ownership into a
 * new AccountInfo list, one entry per row in query order. The DatabaseHelper is closed in finally,
 * so it is released even when queryForAll throws the declared SQLException.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;

import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.tracking.model.AccountInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BradescoEndomarketingUtil {

    public static List<AccountInfo> getAllAccs(Context context) throws SQLException {
        DatabaseHelper dh = new DatabaseHelper(context);

        List<Account> accsComplete;
        try {
            accsComplete = (new AccountDAO(dh.getConnectionSource())).queryForAll();
        } finally {
            dh.close();
        }
        List<AccountInfo> accs = new ArrayList<AccountInfo>();

        for (Account account : accsComplete) {
            AccountInfo accountInfo = new AccountInfo();

            accountInfo.setAccountName(account.getName());
            accountInfo.setAgency(account.getAgency());
            // The account field receives getAccount() + getAccountDigit(), and AccountInfo gets no
            // separate digit.
            accountInfo.setAccount(account.getAccount() + account.getAccountDigit());
            accountInfo.setOwnership(account.getOwnership());
            accs.add(accountInfo);
        }

        return accs;
    }
}

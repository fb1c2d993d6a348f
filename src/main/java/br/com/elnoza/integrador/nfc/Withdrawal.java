/*
 * Maps one saved withdrawal to the ORMLite "withdrawal" table and builds a fixed-width digit
 * string from its fields. Fields are public and are also read and modified directly by the list
 * fragment and the adapter.
 */
package br.com.elnoza.integrador.nfc;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "withdrawal")
public class Withdrawal {

	@DatabaseField(columnName = "id", id = true)
	public Integer id;

	@DatabaseField(canBeNull = false, columnName = "agency")
	public String agency;

	@DatabaseField(canBeNull = false, columnName = "account")
	public String account;

    @DatabaseField(canBeNull = true, columnName = "amount")
    public int amount;

	@DatabaseField(canBeNull = true, columnName = "isDefault")
	public boolean isDefault;

	@DatabaseField(canBeNull = false, columnName = "holder")
    public int holder;

	@DatabaseField(canBeNull = false, columnName = "accountType")
    public int accountType;

    /**
     * agency and account must hold digits only, or parseInt throws NumberFormatException. Padding
     * sets minimum widths only; longer values are not cut. Example: agency "123", account "45678",
     * holder 1, accountType 2, amount 50 gives 000123 + 0004567 + 8 + 01 + 2 + 00050 =
     * "0001230004567801200050", 22 digits.
     */
    public String getFormattedDefault() {
        String _agencia = String.format("%06d", Integer.parseInt(agency));
        String _conta = String.format("%07d", Integer.parseInt(account.substring(0,account.length()-1)));
        String _digito = String.format("%01d", Integer.parseInt(account.substring(account.length()-1, account.length())));
        String _titularidade = String.format("%02d", holder);
        String _tipoConta = String.format("%01d", accountType);
        String _valorSaque = String.format("%05d", amount);
        String saque  = _agencia + _conta + _digito + _titularidade + _tipoConta+_valorSaque;
        return saque;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }


}

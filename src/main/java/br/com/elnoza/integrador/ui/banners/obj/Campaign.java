/*
 * Builds campaign parameters from the locally stored account that has been accessed most: its
 * agency number, its account number with the account digit appended, and a segment value passed
 * in. The context constructor reads all accounts from the database, and getCampaign builds a fresh
 * instance from this one's seg, leaving this instance unchanged.
 */
package br.com.elnoza.integrador.ui.banners.obj;

import android.content.Context;

import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.utils.DatabaseHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Campaign
{
	private int ag;
	private String cc;
	private String seg;
	
	public Campaign()
	{
	}
	
	public Campaign(Context context, String value)
	{
        List<Account> accounts = null;

        try
        {
            final DatabaseHelper databaseHelper = new DatabaseHelper(context);
            final AccountDAO accountDAO = new AccountDAO(databaseHelper.getConnectionSource());

            accounts = accountDAO.queryForAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // With no accounts, or when the query fails, every field keeps its default: ag 0, cc null,
        // and seg null even though a value was passed in.
        if ((accounts != null) && (!accounts.isEmpty()))
        {
            // Picks the most accessed account
            final Comparator<Account> comparator = new Comparator<Account>()
            {
                @Override
                public int compare(Account lhs, Account rhs)
                {
                    // Orders accounts by getCountAccess, so Collections.max yields the one with
                    // the highest count.
                    return(Integer.valueOf(lhs.getCountAccess()).compareTo(Integer.valueOf(rhs.getCountAccess())));
                }
            };

            Account mostAccessed = Collections.max(accounts, comparator);

            if (mostAccessed == null)
            {
                mostAccessed = accounts.get(0);
            }

			// parseInt is outside the try block, so a non-numeric agency throws
			// NumberFormatException out of the constructor.
			ag = Integer.parseInt(mostAccessed.getAgency());
            cc = mostAccessed.getAccount() + mostAccessed.getAccountDigit();
            seg = value;
		}
	}
	
	public int getAg()
	{
		return(ag);
	}
	
	public void setAg(int value)
	{
		ag = value;
	}
	
	public String getCc()
	{
		return(cc);
	}
	
	public void setCc(String value)
	{
		cc = value;
	}
	
	public String getSeg()
	{
		return(seg);
	}
	
	public void setSeg(String value)
	{
		seg = value;
	}
	
	public Campaign getCampaign(Context context)
	{
		return(new Campaign(context, seg));
	}
}

/*
 * Settings screen that lists every stored account and security key, each with yes/no buttons for
 * digital login. onCreate opens the database helper, init loads both tables, and getList flattens
 * them into one list with a title String before each non-empty group. The inner Adapter then picks
 * a row layout by item type. A yes tap saves the change at once, while a no tap first asks for
 * confirmation and, on OK, also clears the saved password. Database errors are only printed, and
 * each write is followed by a redraw of the list.
 */
package br.com.elnoza.integrador.settings.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Util;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoginDigitalActivity extends AppCompatActivity {

	private DatabaseHelper dh;
	private View view;

	private List<StatusSecurityKey> mySecs;
	private List<Account> accounts;

	private ListView lvItens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_digital);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_settings_login_digital);
		}

		// Tapping anywhere on the toolbar acts like the back button.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});

		// Must be created before init() below, which reads both tables through this helper.
		dh = new DatabaseHelper(getBaseContext());

		lvItens = (ListView) findViewById(R.id.lvItens);
		lvItens.setAdapter(new Adapter(this, init()));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}
		return retorno;
	}

	private List init() {
		try {
			accounts = new AccountDAO(dh.getConnectionSource()).queryForAll();

			StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(dh.getConnectionSource());
			// Security keys come back in ascending order of column "f", while accounts are read
			// with no ordering requested.
			QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder().orderBy("f", true);
			PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();
			mySecs = sckDAO.query(preparedQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return getList();
	}

	/**
	 * Example: two accounts and one key give ["Contas", a1, a2, "Chave de Segurança", k1], five
	 * rows. A title is added only at index 0 of its group, so an empty group gets no title.
	 */
	private List getList(){
		List list = new ArrayList();
		for(int i = 0; i < accounts.size(); i++){
			if(i == 0){
				list.add("Contas");
			}
			list.add(accounts.get(i));
		}

		for(int i = 0; i < mySecs.size(); i++){
			if(i == 0){
				list.add("Chave de Segurança");
			}
			list.add(mySecs.get(i));
		}
		return list;
	}

	/**
	 * Rows hold the same Account and StatusSecurityKey objects that the click handlers change, so
	 * notifyDataSetChanged shows the new state without reloading from the database.
	 */
	class Adapter extends BaseAdapter {
		List list;
		Activity activity;

		public Adapter(Activity activity, List list) {
			this.list = list;
			this.activity = activity;
		}

		boolean btYesAccountSelected = true;
		boolean btYesKeySelected = true;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			// The recycled view is discarded and every row is inflated fresh, so the three row
			// kinds never receive each other's layout.
			view = null;
			if (getItem(position) instanceof Account) {

				final Account account = (Account) getItem(position);

				view = View.inflate(activity, R.layout.adapter_settings_login_digital, null);
				TextView tvName = (TextView) view.findViewById(R.id.tvNomeContaSettingsLoginDigital);
				Button btYes = (Button) view.findViewById(R.id.btYesNotificationSettingsLoginDigital);
				Button btNo = (Button) view.findViewById(R.id.btNoNotificationSettingsLoginDigital);

				tvName.setText(account.getName());

				// Both buttons get the account's current loginDigital value, which Util uses to
				// style them.
				btYes = Util.drawButton(btYes, activity, account.getLoginDigital());
				btNo = Util.drawButton(btNo, activity, account.getLoginDigital());

				if(account.getLoginDigital() == 1){
					btYesAccountSelected = true;
				} else{
					btYesAccountSelected = false;
				}
				btYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Enabling clears the stored fingerprint id, sets loginDigital to 1 and
						// saves the account. The redraw then restyles the buttons from the new
						// value.
						account.setFingerprintUniqueID(null);
						btYesAccountSelected = true;
						account.setLoginDigital(1);
						try {
							new AccountDAO(dh.getConnectionSource()).update(account);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Adapter.this.notifyDataSetChanged();
					}
				});

				btNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						btYesAccountSelected = false;
						// Disabling needs confirmation first: Cancel only redraws the row and
						// leaves the account unchanged.
						final CustomAlertDialog customAlertDialog = new CustomAlertDialog(Adapter.this.activity);
						customAlertDialog.setTitle(R.string.atencao);
						// The shared message template is filled with "conta" here and with "chave
						// de segurança" in the key branch.
						customAlertDialog.setMessage(String.format(getString(R.string.popup_login_digital_msg), "conta"));
						customAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								notifyDataSetChanged();
							}
						});
						customAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On OK the account is disabled and its password and fingerprint
								// id are cleared before the update, so those values are gone from
								// the database afterwards.
								account.setLoginDigital(0);
								account.setPassword(null);
								account.setFingerprintUniqueID(null);
								try {
									new AccountDAO(dh.getConnectionSource()).update(account);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
								notifyDataSetChanged();
							}
						});
						customAlertDialog.show();
					}
				});
			} else if (getItem(position) instanceof StatusSecurityKey) {

				final StatusSecurityKey statusSecurityKey = (StatusSecurityKey) getItem(position);

				view = View.inflate(activity, R.layout.adapter_settings_login_digital, null);
				TextView tvName = (TextView) view.findViewById(R.id.tvNomeContaSettingsLoginDigital);
				TextView tvRef = (TextView) view.findViewById(R.id.tvRefContaSettingsLoginDigital);
				Button btYes = (Button) view.findViewById(R.id.btYesNotificationSettingsLoginDigital);
				Button btNo = (Button) view.findViewById(R.id.btNoNotificationSettingsLoginDigital);

				tvName.setText(statusSecurityKey.getName());
				// Key rows also show their reference, made visible here in the same row layout
				// that account rows use.
				tvRef.setText("Ref.: " + statusSecurityKey.getRef());
				tvRef.setVisibility(View.VISIBLE);

				btYes = Util.drawButtonToken(btYes, activity, statusSecurityKey.getStatus());
				btNo = Util.drawButtonToken(btNo, activity, statusSecurityKey.getStatus());


				// Status is a nullable object, and this check avoids unboxing null in the
				// comparison. A null status leaves btYesKeySelected as it was.
				if(statusSecurityKey.getStatus() != null) {
					if (statusSecurityKey.getStatus() == 1) {
						btYesKeySelected = true;
					} else {
						btYesKeySelected = false;
					}
				}
				btYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						btYesKeySelected = true;
						// Enabling a key stores a null status rather than 1, then saves and
						// redraws it.
						statusSecurityKey.setStatus(null);
						try {
							new StatusSecurityKeyDAO(dh.getConnectionSource()).update(statusSecurityKey);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Adapter.this.notifyDataSetChanged();
					}
				});
				btNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						btYesKeySelected = false;
						final CustomAlertDialog customAlertDialog = new CustomAlertDialog(Adapter.this.activity);
						customAlertDialog.setTitle(R.string.atencao);
						customAlertDialog.setMessage(String.format(getString(R.string.popup_login_digital_msg), "chave de segurança"));
						customAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								notifyDataSetChanged();
							}
						});
						customAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On OK the key gets status 0 and its password cleared before the
								// update. As with accounts, Cancel only redraws.
								statusSecurityKey.setStatus(0);
								statusSecurityKey.setPassword(null);
								try {
									new StatusSecurityKeyDAO(dh.getConnectionSource()).update(statusSecurityKey);
								} catch (SQLException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
								notifyDataSetChanged();
							}
						});
						customAlertDialog.show();
					}
				});
			} else if (getItem(position) instanceof String){
				// Title Strings from getList use the separate title layout and show their own
				// text.
				view = View.inflate(activity, R.layout.adapter_settings_login_digital_title, null);
				TextView tvName = (TextView) view.findViewById(R.id.tvNomeContaSettingsLoginDigital);
				tvName.setText(getItem(position).toString());
			}
			return view;
		}

	}

	/**
	 * Fixed screen identifier for this settings page, independent of any state.
	 */
	public FragmentBase.Screen getCode() {
		return FragmentBase.Screen.SETTINGS_LOGIN_DIGITAL;
	}
}

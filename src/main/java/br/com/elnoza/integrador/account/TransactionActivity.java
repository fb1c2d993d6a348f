/*
 * Hosts one web-content fragment inside a navigation-drawer screen for account transactions.
 * onCreate sets up the toolbar, keeps the drawer locked closed, wires the end-session footer,
 * builds the token manager, fills the drawer header with the last used account, and then adds the
 * fragment with the account and any barcode data from the Intent. The drawer items arrive later
 * through setMenu, which unlocks the drawer. Selecting an item loads its stored action into the
 * fragment. Back and Up presses go to fragmentBase.onBack(), which finishes the activity when it
 * returns true.
 */
package br.com.elnoza.integrador.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.WebFragment;
import br.com.elnoza.integrador.account.activity.AccountEditActivity;
import br.com.elnoza.integrador.account.activity.AccountNewActivity;
import br.com.elnoza.integrador.account.fragment.AccountFragment;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.WebMenu;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.TokenNavigationManager;
import br.com.elnoza.integrador.network.NetworkManager;
import br.com.elnoza.integrador.partners.InfosBoleto;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomTypefaceSpan;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.PaymentIdCampanha;
import br.com.elnoza.integrador.utils.Strings;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;
import java.util.List;

public class TransactionActivity extends ActivityBase implements NavigationView.OnNavigationItemSelectedListener {
	private Toolbar toolbar;
    /**
     * True when the activity is recreated from saved state; switchFragment then reuses the
     * fragment already in the container instead of adding a second one.
     */
    private boolean blnSavedState = false;
	/**
	 * Filled by updateView; set to null if the query throws for any reason.
	 */
	List<Account> accountList = null;

	/**
	 * Last list passed to setMenu; the footer click loads the action of its final entry.
	 */
	public List<WebMenu> webMenuList;
	public static String titleFragment;

	NavigationView navigationView;
	View view;
	ImageView ivProfile;
	TextView tvName;
	TextView tvAccount;
    private RelativeLayout rlEncerrarSessao;

	private DatabaseHelper dh;

	DrawerLayout drawerLayout;
	ActionBarDrawerToggle actionBarDrawerToggle;
	FragmentBase fragmentBase;

    /**
     * Stays null when building it throws, since initToken only logs, finishes or shows a popup.
     */
    public TokenNavigationManager tokenManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			blnSavedState = true;
		}
		setContentView(R.layout.activity_main);

        Analytics.trackScreen("Sua_Conta", "Acesso_a_Conta");

		setToolbar();

		dh = new DatabaseHelper(this);

        AccountFragment.TIPO = 0;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle is wired here even though the drawer is locked just below; the lock holds
        // until setMenu calls enableMenu.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout, toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		actionBarDrawerToggle.syncState();

		//Desabilita o menu
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		rlEncerrarSessao = (RelativeLayout)findViewById(R.id.view_footer_main_drawer_rlEncerrarSessao);
		rlEncerrarSessao.setVisibility(View.VISIBLE);
        // Ends the session by closing the drawer, popping the whole back stack synchronously, and
        // loading the last menu entry's action. With three entries, index is 2.
        rlEncerrarSessao.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				closeDrawerMenu();

				FragmentManager fm = getSupportFragmentManager();
                while (fm.getBackStackEntryCount() != 0)
					fm.popBackStackImmediate();

				if (fragmentBase instanceof WebFragment) {
                    if (webMenuList != null) {
                        int index = webMenuList.size() - 1;
                        ((WebFragment) fragmentBase).loadUrl(webMenuList.get(index).getAction().toString());
                    }
                }
			}
		});

        // initDrawerMenu calls updateView, which queries through dh, so dh must be created first,
        // as it is above.
        initToken();
        initDrawerMenu();

		FragmentBase fragment;

        /**
         * Personalizar o botão de voltar
         * Utilizar assim que inicia a activity
         */
        fragment = new WebFragment();

        // The toolbar click reads two static flags on WebFragment: isOpenDrawer chooses between
        // opening the drawer and going back, and isMenuTransacional sets whether the footer is
        // visible.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (toolbar != null) {
                    if (WebFragment.isOpenDrawer) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    } else {
                        onBackPressed();
                    }
                    if (WebFragment.isMenuTransacional) {
                        rlEncerrarSessao.setVisibility(View.VISIBLE);
                    } else {
                        rlEncerrarSessao.setVisibility(View.GONE);
                    }
                }
            }
        });

		// In case this activity was started with special instructions from an Intent,
		// pass the Intent's extras to the fragment as arguments
		Bundle args = new Bundle();
		// The key is the string form of the Account class, the same key updateView uses for the
		// AccountEditActivity extra. A missing extra is stored as null.
		args.putSerializable(Account.class.toString(), getIntent().getSerializableExtra(Account.class.toString()));

		// Recebe informações provenientes do Barcode
        String barcode = getIntent().getStringExtra("BARCODE_KEY");
        // The scanned barcode becomes InfosBoleto and a campaign id on the application singleton.
        // The extra is then removed from this Intent, so later reads of it here find nothing.
        if (barcode != null && !barcode.isEmpty()) {
            IntegradorApplication.getInstance().setInfosBoleto(new InfosBoleto(barcode));
            IntegradorApplication.getInstance().setIdCampanha(PaymentIdCampanha.getIdCamapanha(barcode));
            getIntent().removeExtra("BARCODE_KEY");
            AccountFragment.TIPO = 0;
        }

        fragment.setArguments(args);

		// switchFragment must run before setActionBarBack, because setActionBarBack calls
		// fragmentBase.setHasOptionsMenu and fragmentBase is only assigned inside switchFragment.
		switchFragment(fragment);

        setActionBarBack();
        disableMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * An IOException finishes the activity. A SQLiteException only shows an error popup, so the
     * screen stays open with tokenManager null.
     */
    private void initToken() {
        try{
            tokenManager = TokenNavigationManager.build();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        } catch (SQLiteException ex) {
            bdTokenError();
            ex.printStackTrace();
        }
    }
    public void disableMenu() {
        //Desabilita o menu
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void enableMenu() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void bdTokenError() {
		new PopupHelper(getApplicationContext()).erro(R.string.erro_bd_token_nova_nao_criada, null);
    };

	/**
	 * The header is inflated without attaching and then added as a header view. The custom font is
	 * applied only to items in the menu at this moment; items added later by setMenu keep the
	 * default font.
	 */
	private void initDrawerMenu() {
		navigationView = (NavigationView)this.findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		LayoutInflater inflater = this.getLayoutInflater();
		this.view = inflater.inflate(R.layout.nav_header_main, navigationView, false);

		ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvAccount = (TextView) view.findViewById(R.id.tvAccount);
        navigationView.addHeaderView(view);

		updateView();

		Menu m = navigationView.getMenu();
		for (int i=0; i<m.size(); i++) {
			MenuItem mi = m.getItem(i);

			//applying a font to each menu item
            applyFontToMenuItem(mi);
		}
	}

	/**
	 * Loads the typeface from assets on every call and spans it across the full title, from 0 to
	 * its length.
	 */
	private void applyFontToMenuItem(MenuItem mi) {
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.newjunemedium));
		SpannableString mNewTitle = new SpannableString(mi.getTitle());
		mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0 , mNewTitle.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mi.setTitle(mNewTitle);
	}

	/**
	 * Reloads the header from the last used account. Clicks open AccountNewActivity when the shown
	 * name or agency/account text is blank, and otherwise AccountEditActivity for the account's
	 * id. When account is null, both texts are set empty and only the avatar gets the listener, so
	 * the click always takes the new-account path and never reads the null account.
	 */
	public void updateView() {
		try {
			accountList = new AccountDAO(dh.getConnectionSource()).queryForAll();
		} catch (Exception ex) {
			accountList = null;
		}

		Account account = new Account().getLastUsedAccount(this);

		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				String name = tvName.getText().toString().trim();
				String agencyAccount = tvAccount.getText().toString().trim();

				if (Strings.isNullOrWhite(name) || Strings.isNullOrWhite(agencyAccount)) {
					startActivity(new Intent(TransactionActivity.this, AccountNewActivity.class));
				} else {
					Intent i = new Intent(TransactionActivity.this, AccountEditActivity.class);
					i.putExtra(Account.class.toString(), account.getId());
					startActivityForResult(i, AccountEditActivity.REQUEST_CODE);
				}
				Account.clearImageProfile();
			}
		};

		if (account == null) {
			tvName.setText("");
			tvAccount.setText("");
			ivProfile.setImageResource(R.mipmap.ic_avatar);
			ivProfile.setOnClickListener(null);
			tvName.setOnClickListener(null);
			tvAccount.setOnClickListener(null);

			ivProfile.setOnClickListener(onClick);
			ivProfile.invalidate();

		} else {
			tvName.setText(account.getName());
			// For example, agency 1234, account 56789 and digit 0 give "Agência: 1234 | Conta:
			// 56789-0".
			tvAccount.setText("Agência: " + account.getAgency() + " | Conta: " + account.getAccount() + "-" + account.getAccountDigit());
			Sizes s = Sizes.getInstance(this);
			// Scales the stored image to a 50dp square; when the helper returns null, the default
			// avatar is shown.
			Bitmap bitmap = BitmapHelper.getResizedBitmap(s.getDip(50), s.getDip(50), account.getImage());
			if (bitmap != null)
				ivProfile.setImageBitmap(bitmap);
			else
				ivProfile.setImageResource(R.mipmap.ic_avatar);
			tvName.setOnClickListener(onClick);
			tvAccount.setOnClickListener(onClick);
			ivProfile.setOnClickListener(onClick);
			ivProfile.invalidate();
		}
	}

	/**
	 * Logs each back stack entry name, then either shows the fragment restored in the container
	 * (rebinding fragmentBase to it) or adds the given one. executePendingTransactions runs the
	 * commit at once, so the fragment is attached before the caller continues. Always returns
	 * true.
	 */
	public boolean switchFragment(FragmentBase fragment) {
		setFragmentBase(fragment);
		FragmentManager fm = getSupportFragmentManager();

        for (int entry = 0; entry < fm.getBackStackEntryCount(); entry++) {
			String entryName = fm.getBackStackEntryAt(entry).getName();
			Log.i("TAG", "Found fragment: " + entryName);
		}

		FragmentTransaction ft = fm.beginTransaction();

		// After a restore from saved state the restored fragment in the container is kept and
		// shown. Otherwise the fragment is added to fragment_container.
		if (blnSavedState && fm.findFragmentById(R.id.fragment_container) instanceof FragmentBase) {
			setFragmentBase((FragmentBase) fm.findFragmentById(R.id.fragment_container));
			ft.show(fragmentBase);
		} else
            ft.add(R.id.fragment_container, fragment);
        ft.commit();

		fm.executePendingTransactions();

		closeDrawerMenu();
		return true;
	}
	
	public void setFragmentBase(FragmentBase fragmentBase){
		this.fragmentBase = fragmentBase;
	}

	/**
	 * Returns whatever fragment currently sits in the container, cast to FragmentBase.
	 */
	public FragmentBase getPreviousFragment() {
		FragmentManager fm = getSupportFragmentManager();
		return (FragmentBase) fm.findFragmentById(R.id.fragment_container);
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (fragmentBase != null) {
			if (fragmentBase.onBack())
				finish();
		}
	}

	/**
	 * Each item's condensed title holds the action string that setMenu stored, so the selection
	 * becomes a load in the web fragment after the back stack is emptied.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() != 0)
			fm.popBackStackImmediate();

		if (fragmentBase instanceof WebFragment) {
			((WebFragment) fragmentBase).loadUrl(item.getTitleCondensed().toString());
		}

		closeDrawerMenu();
		return true;
	}

	private void closeDrawerMenu() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
	}

	//**********************
	//**** ProgressDialog
	//**********************
	private static ProgressDialog _pd;

	public void showProgressDialog() {
		showProgressDialog(R.string.progressdialog_default_message);
	}

	public void showProgressDialog(int idString) {
		showProgressDialog(null, getString(idString));
	}

	public void showProgressDialog(String message) {
		showProgressDialog(null, message);
	}

	public void showProgressDialog(int idStringTitle, int idStringMessage) {
		showProgressDialog(getString(idStringTitle), getString(idStringMessage));
	}

	/**
	 * The dialog is indeterminate and cancelable, and cancelling it is treated as a back press.
	 */
	public void showProgressDialog(String title, String message) {
		if (_pd == null || !_pd.isShowing())
			_pd = ProgressDialog.show(this, title, message, true, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
	}

	public void hideProgressDialog() {
		if (_pd != null && _pd.isShowing())
			_pd.dismiss();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds the drawer from the list: the title is the service name and the condensed title is
	 * its action. Icons load asynchronously. An entry named "Encerrar", in any letter case, has
	 * its title and icon cleared, though it keeps its action. The drawer is unlocked only after
	 * the menu is built.
	 */
	public void setMenu(final List<WebMenu> webMenuList) {
		this.webMenuList = webMenuList;
		Menu menu = navigationView.getMenu();
		menu.clear();

		for (WebMenu w : webMenuList) {
			// Cria novos itens do menu com base na lista.
			final MenuItem menuItem = menu.add(w.getNomeServico()).setTitleCondensed(w.getAction());

			// Define ícone do menu
			downloadImage(menuItem, w.getUrlIconServico());

			if (w.getNomeServico().equalsIgnoreCase("Encerrar")) {
				menuItem.setIcon(null);
				menuItem.setTitle(null);
			}
		}
		enableMenu();
	}

	private void downloadImage(final MenuItem menuItem, String imageUrl) {
		ImageLoader imageLoader = NetworkManager.getInstance(this).getImageLoader();
		// Volley may call onResponse immediately with a null bitmap before the download ends; the
		// null check skips that call and the icon is set on the later one.
		imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					Drawable drawable = new BitmapDrawable(getResources(), response.getBitmap());

					menuItem.setIcon(drawable);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("ERROR", "ERROR DOWNLOAD IMAGE BANNER: " + error.getMessage());
			}
		});
	}

    /**
     * backshow is the opposite of the back-arrow state: enableBack(false) sets it to true.
     */
    public boolean isBackshow() {
        return backshow;
    }

    public void setBackshow(boolean backshow) {
        this.backshow = backshow;
    }
    private boolean backshow = false;

    /**
     * Shows the Up arrow and has the current fragment contribute to the options menu, so
     * fragmentBase must already be set.
     */
    public void setActionBarBack() {
        enableBack(true);
        fragmentBase.setHasOptionsMenu(true);

    }

    /**
     * The drawer toggle is rebuilt because enableBack calls setToolbar, which installs the toolbar
     * as the action bar again.
     */
    public void setActionBarMenu() {
        enableBack(false);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout, toolbar, R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Both display flags are guarded because getSupportActionBar can be null. The toolbar is then
     * looked up and installed again.
     */
    private void enableBack(boolean enable) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
            getSupportActionBar().setHomeButtonEnabled(enable);
        }

        setBackshow(!enable);
        setToolbar();
    }

    /**
     * Up/Home is handled like a back press without the drawer check. Every item is reported as
     * handled.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                if (fragmentBase.onBack())
                    finish();
                break;
        }
		return true;
    }

    public void setToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The header is refreshed only when the edit screen returns its own RESULT_CODE; any other
        // result leaves it unchanged.
        if (requestCode == AccountEditActivity.REQUEST_CODE) {
            if (resultCode == AccountEditActivity.RESULT_CODE) {
                updateView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing and clearing the static dialog drops its link to this activity, so another
        // instance starts with no dialog. The footer is hidden after the superclass call.
        hideProgressDialog();
        _pd = null;
        super.onDestroy();
        rlEncerrarSessao.setVisibility(View.GONE);
    }

}

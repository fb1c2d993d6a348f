/*
 * Shows the user's stored accounts in a RecyclerView filled from AccountDAO, and rebuilds the
 * adapter on every onResume so changes made in other activities appear. Tapping a row records it
 * as the last used account, increments its access count and opens TransactionActivity. Each row
 * also has a popup with edit (AccountEditActivity) and delete, where delete asks for confirmation
 * first. The static TIPO value steers onResume: 1 opens the only account directly and 2 switches
 * to HomeFragment. onActivityResult reacts to the new and edit screens, and onDestroy resets the
 * boleto, partner and campaign data held by IntegradorApplication.
 */
package br.com.elnoza.integrador.account.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.activity.AccountEditActivity;
import br.com.elnoza.integrador.account.activity.AccountNewActivity;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.register.UpdateRegister;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.ui.floating.AddFloatingActionButton;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.walkthrough.WalkthroughActivity;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends FragmentBase<MainActivity> {

    private RecyclerView rvAccount;
    private TextView tvNoAccounts;
    private AddFloatingActionButton floatingNewAccount;

    private DatabaseHelper dh;
    private List<Account> listAccount;
    private Adapter adapter;
    private boolean mLoading;
    private Account accountFilter;
    /**
     * Kept between showList calls so the previous decoration can be removed before a new one is
     * added; otherwise each onResume would stack one more divider.
     */
    private RecyclerView.ItemDecoration divider;

    private Button changeViewBtn;
    /**
     * Used as the intent extra key that carries "S" or "N" to TransactionActivity.
     */
    public static String FILTER_SELECTION = "filterSelection";
    public static String FILTER = "Filter";
    public static String OLD_VIEW = "OldView";
    public static String NEW_VIEW = "NewView";
    public static String ERROR = "Error";
    /**
     * Read only in onResume: 1 opens the single account directly, 2 replaces this screen with
     * HomeFragment, and any other value leaves the list showing.
     */
    public static int TIPO = 0;

    /**
     * Cycles together with the changeView button text and is reset to FILTER on every onResume.
     */
    private String filterSelection = FILTER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared by every AccountDAO built in this fragment, including those in the adapter's
        // click handlers.
        dh = new DatabaseHelper(getActivity());

        Analytics.trackScreen("Sua_Conta", "Lista_de_Contas");
        Util.hideKeyboard(getActivity());

        try {
            // Built here, before onCreateView, so the walkthrough check below can count the stored
            // accounts.
            adapter = new Adapter(new AccountDAO(dh.getConnectionSource()).queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Show the transactional walkthrough once, when there is more than one account
        int density = Util.getDisplayDensity(getContext());
        // The walkthrough is skipped entirely on low-density screens.
        if (density != DisplayMetrics.DENSITY_LOW){
            boolean paramWalk = WalkthroughActivity.haveAccessedTrans(getContext());
            // Opens only when the transactional walkthrough has not been accessed yet and more
            // than one account exists. With one account nothing opens, and with two it does.
            if (!paramWalk && adapter.accountList.size() > 1) {
                Intent intent = new Intent(getContext(), WalkthroughActivity.class);
                intent.putExtra(WalkthroughActivity.FL_TRANSACIONAL, true);
                startActivity(intent);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from a container are not applied to the
        // root.
        final View view = inflater.inflate(R.layout.fragment_account , null);

        rvAccount = (RecyclerView) view.findViewById(R.id.rvAccount);
        tvNoAccounts = (TextView) view.findViewById(R.id.tvNoAccounts);
        floatingNewAccount = (AddFloatingActionButton) view.findViewById(R.id.floating_new_account);
        floatingNewAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult does not filter on this request code; it acts on the result
                // code for every stored account.
                startActivityForResult(new Intent(activity, AccountNewActivity.class), 344);
                // Resets the profile image state kept by the Account class, so the next account
                // screen starts without a leftover image.
                Account.clearImageProfile();
                Analytics.trackScreen("Sua_Conta", "Adicionar_uma_Conta");
            }
        });

        changeViewBtn = (Button) view.findViewById(R.id.changeView);
        changeViewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text cycles NEW_VIEW, then OLD_VIEW, then FILTER, then back to NEW_VIEW. Any
                // other text, including whatever the layout sets at first, moves to NEW_VIEW.
                if (changeViewBtn.getText().equals(NEW_VIEW)){
                    filterSelection = OLD_VIEW;
                    changeViewBtn.setText(OLD_VIEW);
                }else if (changeViewBtn.getText().equals(OLD_VIEW)){
                    filterSelection = FILTER;
                    changeViewBtn.setText(FILTER);
                }else{
                    filterSelection = NEW_VIEW;
                    changeViewBtn.setText(NEW_VIEW);
                }
            }
        });

        // Hidden right after setup, so the cycle above only runs if something makes the button
        // visible again.
        changeViewBtn.setVisibility(View.GONE);
        Util.hideKeyboard(getActivity());

        return view;

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes the same arguments as updateRegister, which names them checkDecline false and
        // firstAccess true.
        new UpdateRegister().getDocument(false, getFragmentManager(), getActivity(), true, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // A fresh adapter is built on each resume so edits, additions and deletes made
            // elsewhere are shown. listAccount gets its own separate query.
            adapter = new Adapter(new AccountDAO(dh.getConnectionSource()).queryForAll());
            listAccount = new AccountDAO(dh.getConnectionSource()).queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // showList attaches the new adapter; without it the RecyclerView would keep showing the
        // old one.
        showList();
        activity.updateView();

        filterSelection = FILTER;

        // With TIPO 1 and exactly one account, the list is bypassed and the transactions screen
        // opens, but only when the device is online and the connection quality check passes. With
        // two or more accounts the user chooses from the list.
        if (TIPO == 1){

            if (adapter.getItemCount() == 1){

                if (Util.isOnline(IntegradorApplication.getContext())) {
                    if (Util.checksConnectionQuality(IntegradorApplication.getContext())) {
                        try {

                            // Taken from the new adapter built above, so it reflects the current
                            // database contents.
                            accountFilter = adapter.accountList.get(0);
                            startTransactionActivity(activity, accountFilter);
                        } catch (Exception e) {
                            Toast.makeText(getContext(),"Problema para se conectar com o serviço. Favor verificar sua conexão",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Util.showDialogCustom(getActivity(), getString(R.string.titleConexao),
                                getString(R.string.textConexao));
                    }
                } else {
                    Util.showDialogCustom(getActivity(), null,
                            "Você não está conectado à internet. Verifique sua conexão e tente de novo.");
                }
            }


        }else if(TIPO == 2){
            // With TIPO 2 this fragment is replaced by HomeFragment on every resume.
            activity.switchFragment(new HomeFragment());
        }

        Util.hideKeyboard(getActivity());
    }

    /**
     * Shows either the list or the empty message. When rows exist, it re-attaches the layout
     * manager, divider and adapter each time it is called.
     */
    private void showList() {
        if (adapter.getItemCount() > 0) {
            tvNoAccounts.setVisibility(View.GONE);
            rvAccount.setVisibility(View.VISIBLE);
            rvAccount.setLayoutManager(new LinearLayoutManager(activity));
            // Removing the old decoration first keeps exactly one divider on the RecyclerView.
            if (divider != null)
                rvAccount.removeItemDecoration(divider);
            divider = new HorizontalDividerItemDecoration.Builder(activity)
                    .color(Color.parseColor("#33666666"))
                    .size(1)
                    .build();
            rvAccount.addItemDecoration(divider);
            rvAccount.setAdapter(adapter);
            registerForContextMenu(rvAccount);
        }
        else {
            // An empty query result shows tvNoAccounts instead of the list.
            tvNoAccounts.setVisibility(View.VISIBLE);
            rvAccount.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the row's views, looked up once when the row is created and reused on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{

        private TextView tvNomeConta;
        private TextView tvAccount;
        private LinearLayout llPopup;
        private ImageView ivPopup;
        private ImageView ivProfile;

        public ViewHolder(View itemView) {
            super(itemView);
            tvNomeConta = (TextView) itemView.findViewById(R.id.tvNomeConta);
            tvAccount = (TextView) itemView.findViewById(R.id.tvAccount);
            llPopup = (LinearLayout) itemView.findViewById(R.id.llPopup);
            ivPopup = (ImageView) itemView.findViewById(R.id.ivPopup);
            ivProfile = (ImageView) itemView.findViewById(R.id.ivProfile);
        }
    }


    /**
     * Holds the list reference it is given. remove changes that list directly, while
     * setAccountList swaps it without notifying the RecyclerView.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Account> accountList;

        public Adapter(List<Account> accountList) {
            this.accountList = accountList;
        }

        public void setAccountList(List<Account> accountList){
            this.accountList = accountList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.adapter_account, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Account account = accountList.get(position);

            Sizes sizes = Sizes.getInstance(activity);
            // Scales the account image to a 50dp square. When the helper returns null, the default
            // avatar is used instead.
            Bitmap bitmap = BitmapHelper.getResizedBitmap(sizes.getDip(50), sizes.getDip(50), account.getImage());
            if (bitmap != null)
                holder.ivProfile.setImageBitmap(bitmap);
            else
                holder.ivProfile.setImageResource(R.mipmap.ic_avatar);

            holder.tvNomeConta.setText(account.getName() );
            // For example, agency 0001, account 12345 and digit 6 are shown as "0001  |  12345-6".
            holder.tvAccount.setText(account.getAgency() + "  |  " + account.getAccount() + "-" + account.getAccountDigit());

            holder.llPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the pressed icon while the popup is open; the dismiss listener
                    // below puts the normal icon back.
                    holder.ivPopup.setImageResource(R.mipmap.ic_menu_click);
                    final PopupMenu popup = new PopupMenu(activity, holder.ivPopup);
                    popup.setGravity(Gravity.RIGHT);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.list_account, popup.getMenu());
                    // Colours are applied by menu position (0 for edit, 1 for delete), while
                    // clicks below are matched by item id.
                    MenuItem itemEdit = popup.getMenu().getItem(0);
                    SpannableString spannableEdit = new SpannableString(itemEdit.getTitle());
                    spannableEdit.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.menu_button)), 0, spannableEdit.length(), 0);
                    itemEdit.setTitle(spannableEdit);
                    MenuItem itemDelete = popup.getMenu().getItem(1);
                    SpannableString spannableDelete = new SpannableString(itemDelete.getTitle());
                    spannableDelete.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.title)), 0, spannableDelete.length(), 0);
                    itemDelete.setTitle(spannableDelete);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.edit) {
                                Intent intent = new Intent(activity, AccountEditActivity.class);
                                // The key is Account.class.toString(), that is "class " followed
                                // by the full class name, so the edit screen must read the id with
                                // the same expression.
                                intent.putExtra(Account.class.toString(), account.getId());
                                // The result comes back to onActivityResult, which refreshes the
                                // view and leaves the screen if no accounts remain.
                                startActivityForResult(intent, AccountEditActivity.REQUEST_CODE);
                                Account.clearImageProfile();
                            } else if (item.getItemId() == R.id.delete) {

                                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                                customAlertDialog.setMessage(R.string.confirm_delete);
                                customAlertDialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                customAlertDialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The account is taken out of the in-memory list only
                                        // after the database delete succeeds; a failed delete is
                                        // logged and the row stays.
                                        Account actualAccount = accountList.get(position);

                                        try {
                                            new AccountDAO(dh.getConnectionSource()).delete(actualAccount);
                                            accountList.remove(position);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            dialog.dismiss();
                                            return;
                                        }
                                        // Reached only after a successful database delete, because
                                        // the catch block returns early.
                                        StatusMTokenTransparent.excluirMTokenTransparentAccount(activity, actualAccount.getAccount(), actualAccount.getOwnership());
                                        notifyDataSetChanged();
                                        dialog.dismiss();

                                        activity.updateView();
                                        try {
                                            // Queries the database again rather than trusting
                                            // accountList. When the last account has been deleted,
                                            // the fragment pops itself off the back stack.
                                            if (new AccountDAO(dh.getConnectionSource()).queryForAll().isEmpty())
                                                getFragmentManager().popBackStack();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                customAlertDialog.show();
                            }
                            // Returning false reports the menu click as not consumed to PopupMenu.
                            return false;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            holder.ivPopup.setImageResource(R.mipmap.ic_menu);
                        }
                    });
                    popup.show();
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps are ignored while mLoading is true.
                    if (!mLoading) {

                        if (!Util.isOnline(getContext())) {
                            Util.showDialogCustom(getActivity(), null,
                                    getString(R.string.home_erro_internet_mensagem));

                        } else {

                            // A poor connection only shows a dialog; the code below still runs and
                            // opens the transactions screen.
                            if (!Util.checksConnectionQuality(getContext())){
                                Util.showDialogCustom(getActivity(), getString(R.string.titleConexao),
                                        getString(R.string.textConexao));
                            }

                            //salva conta como ultima acessada
                            new Account().saveLastUsedAccount(getContext(), accountList.get(position).getId());

                            if(activity != null)
                                activity.updateView();

                            final Account account = accountList.get(position);
                            // Increments the account's access count. If the update fails it is
                            // only logged, and navigation still goes ahead.
                            account.setCountAccess(account.getCountAccess() + 1);
                            try {
                                new AccountDAO(dh.getConnectionSource()).update(account);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            try {

                                accountFilter = account;
                                // Passing true sends "S" in the FILTER_SELECTION extra.
                                startTransactionActivity(activity, accountList, position, true);
                            } catch (Exception e) {
                                Toast.makeText(getContext(),"Problema para se conectar com o serviço. Favor verificar sua conexão",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return accountList.size();
        }

        /**
         * Removes the row at position. If that account was saved as the last used one (matched by
         * id), that record is cleared, then the row is animated out and showList switches to the
         * empty message if nothing is left.
         */
        public void remove(int position){
            Account newAccount = new Account();
            Account account = accountList.remove(position);
            if(account.getId() == newAccount.getLastUsedAccount(activity).getId())
                newAccount.clearLastUsedAccount(activity);
            notifyItemRemoved(position);
            showList();
        }

        /**
         * Rebinds every row without reloading from the database.
         */
        public void refresh(){
            notifyDataSetChanged();
        }
    }

    /**
     * Puts the chosen account and the "S"/"N" flag into the intent, and forwards BARCODE_KEY from
     * the fragment arguments only when it is non-null and non-empty. After launching, the key is
     * removed when the campaign id is 0, so a later launch does not resend the same barcode. A
     * non-zero campaign id keeps it.
     */
    private void startTransactionActivity(MainActivity activity, List<Account> accountList, int position, boolean filterSelection) {
        Intent intent = new Intent(activity, TransactionActivity.class);
        intent.putExtra(Account.class.toString(), accountList.get(position));
        intent.putExtra(FILTER_SELECTION, (filterSelection ? "S" : "N"));

        if (getArguments() != null && getArguments().getString("BARCODE_KEY") != null &&
                !getArguments().getString("BARCODE_KEY").isEmpty()) {
            intent.putExtra("BARCODE_KEY", getArguments().getString("BARCODE_KEY"));
        }

        activity.startActivity(intent);

        if (IntegradorApplication.getInstance().getIdCampanha() == 0 && getArguments() != null
                && getArguments().containsKey("BARCODE_KEY"))
            getArguments().remove("BARCODE_KEY");
    }

    /**
     * Same launch as the list version but without the FILTER_SELECTION extra; it is used by the
     * TIPO 1 single-account path in onResume.
     */
    private void startTransactionActivity(MainActivity activity, Account account) {
        Intent intent = new Intent(activity, TransactionActivity.class);
        intent.putExtra(Account.class.toString(), account);

        if (getArguments() != null && getArguments().getString("BARCODE_KEY") != null &&
                !getArguments().getString("BARCODE_KEY").isEmpty()) {
            intent.putExtra("BARCODE_KEY", getArguments().getString("BARCODE_KEY"));
        }

        activity.startActivity(intent);

        if (IntegradorApplication.getInstance().getIdCampanha() == 0 && getArguments() != null
                && getArguments().containsKey("BARCODE_KEY"))
            getArguments().remove("BARCODE_KEY");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Queries the accounts again so the result is checked against the current database
            // rather than the list loaded on resume.
            listAccount = new AccountDAO(dh.getConnectionSource()).queryForAll();

                for (Account storedAccount: listAccount) {

                    // Each account whose first access is 0 gets the register update, as long as
                    // the result code is RESULT_CODE_UPDATE_REGISTER. For example, two such
                    // accounts cause two saveUpdateFirstAccess calls and two updateRegister calls.
                    if (storedAccount.getFirstAccess() == 0){
                    if (AccountNewActivity.RESULT_CODE_UPDATE_REGISTER == resultCode) {

                        List<Account> accountListUpdateRegister = new ArrayList<>();
                        accountListUpdateRegister.add(storedAccount);

                        storedAccount.saveUpdateFirstAccess(getContext(), storedAccount);
                        updateRegister(accountListUpdateRegister);
                    }
                }
            }
            // Only the edit screen's request code is checked here. An empty account list after
            // editing pops this fragment immediately.
            if (requestCode == AccountEditActivity.REQUEST_CODE) {
                if (resultCode == AccountEditActivity.RESULT_CODE) {
                    activity.updateView();
                    if (listAccount == null || listAccount.isEmpty())
                        activity.getSupportFragmentManager().popBackStackImmediate();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IntegradorApplication.getInstance().setInfosBoleto(null);
        IntegradorApplication.getInstance().setInfosPartner(null);
        IntegradorApplication.getInstance().setIdCampanha(0);
    }

    @Override
    public Screen getCode() {
        return Screen.ACCOUNTS;
    }

    /**
     * Makes the same getDocument call as onViewCreated, with checkDecline false and firstAccess
     * true; the accounts argument is not passed on.
     */
    private void updateRegister(List<Account> accounts){
        boolean firstAccess = true;
        boolean checkDecline = false;
        new UpdateRegister().getDocument(checkDecline, getFragmentManager(), activity, firstAccess, null);
    }
}

/*
 * Lists the saved scheduled withdrawals in a ListView, handles deleting them and choosing the
 * default one, and asks to make HceService the default payment card-emulation service. Rows are
 * loaded from the database with the default row first; if there are no rows, it switches to
 * ScheduledWithDrawalEditFragment. deleteWithdrawal and changeDefault are called from the
 * WithdrawalAdapter popup. They write through the DAO and then send a local "updateList"
 * broadcast. The receiver registered in onCreateView handles it by reloading the rows and passing
 * them to the adapter. onResume starts HceService each time the fragment comes to the foreground.
 */
package br.com.elnoza.integrador.nfc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Util;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class ScheduledWithDrawalListFragment extends FragmentBase<MainActivity> {

    private static final String TAG = ScheduledWithDrawalListFragment.class.getName();
    /**
     * Replaced by a new list object on every reload, so the adapter keeps the old reference until
     * setList is called.
     */
    private List<Withdrawal> withdrawalList;
    private ListView list;
    private WithdrawalAdapter adapter;
    private TextView myWithdrawalDetail2;
    private LinearLayout llLabelWithList;
    private View view;
    private DatabaseHelper dh;
    /**
     * Stays null if construction fails in onCreate. In that case populateItems throws inside its
     * try and only logs.
     */
    private WithDrawalDAO withDrawalDAO;

    private void populateItems() {
        try {
            QueryBuilder<Withdrawal, Long> qb = withDrawalDAO.queryBuilder();
            // ORMLite's second argument false means descending, so rows with isDefault true come
            // first. WithdrawalAdapter relies on this order to place its section headers.
            qb.orderBy("isDefault", false); //true = ascending
            withdrawalList = withDrawalDAO.query(qb.prepare());
            if(withdrawalList.size()==0){
                activity.switchFragment(new ScheduledWithDrawalEditFragment(), false);
            }
        } catch (Exception e) {
            // On failure withdrawalList keeps its previous value, or stays null before the first
            // load; the adapter's getCount treats null as zero rows.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dh = new DatabaseHelper(getContext());
        try {
            withDrawalDAO = new WithDrawalDAO(dh.getConnectionSource());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        Analytics.trackScreen("Saque_Programado", "Meus_Saques");

        // Loading in onCreate makes withdrawalList ready before onCreateView passes it to the
        // adapter.
        populateItems();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = View.inflate(activity, R.layout.fragment_scheduled_withdrawal_list, null);

        llLabelWithList = (LinearLayout) view.findViewById(R.id.llLabelWithList);
        myWithdrawalDetail2 = (TextView) view.findViewById(R.id.myWithdrawalDetail2);
        // The resource text is parsed as HTML, so any markup in it shows as formatting.
        myWithdrawalDetail2.setText(Html.fromHtml(getString(R.string.my_withdrawal_detail2)));

        list = (ListView) view.findViewById(R.id.list);
        adapter = new WithdrawalAdapter(this, withdrawalList);
        list.setAdapter(adapter);

        view.findViewById(R.id.buttonAddWithdrawal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.switchFragment(new ScheduledWithDrawalEditFragment());
            }
        });

        // Registered on every view creation and unregistered in onDestroyView, so the registration
        // follows the view lifecycle. The action name must match the senders in this class and in
        // WithdrawalAdapter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiverListing, new IntentFilter("updateList"));

        //Check NFC status
        if(!checkStateNFC() && !SharedPreferencesUtil.isNFCMessageOk(getContext())){
            showNFCMessage();
        }

        // This request runs on every view creation, not only once per install.
        tryMakeDefaultNfcApp();

        Util.hideKeyboard(activity);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * On a service that is already running, startService delivers another start command rather
     * than creating a second instance.
     */
    private void startNFCService() {
        Intent nfcServiceIntent = new Intent(getContext(), HceService.class);
        getActivity().startService(nfcServiceIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        startNFCService();
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiverListing);
        super.onDestroyView();
    }


    /**
     * The system activity is started only if something resolves the intent, so devices without
     * that screen skip the request.
     */
    private void tryMakeDefaultNfcApp() {
        Intent intent = new Intent();
        intent.setAction(CardEmulation.ACTION_CHANGE_DEFAULT);
        ComponentName component = new ComponentName(getActivity(), HceService.class);
        intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, component);
        intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation first; all database work happens in the positive-button callback.
     */
    public void deleteWithdrawal(final long id, final boolean showListActivity) {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setMessage(R.string.delete_message_confirm);
        customAlertDialog.setNegativeButtonClick(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customAlertDialog.dismiss();
            }
        });
        customAlertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Analytics.trackEvent("Saque_Programado", "Meus_Saques_Excluir");

                    // Read before the delete so that its isDefault flag is still known afterwards.
                    // If no row has this id and other rows remain, reading w.isDefault throws and
                    // the outer catch skips the dismiss and the Snackbar.
                    Withdrawal w = withDrawalDAO.queryForId(id);
                    //delete item selected
                    withDrawalDAO.deleteById(id);

                    List<Withdrawal> withDrawals = withDrawalDAO.queryForAll();
                    //Update default
                    if(withDrawals!=null && withDrawals.size()>0 && w.isDefault){
                        int i = 0;
                        for (Withdrawal withDrawal: withDrawals){
                            boolean isDefaultS = i==0; //Put the first as a default
                            try {
                                withDrawal.isDefault = isDefaultS;
                                withDrawalDAO.update(withDrawal);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            i++;
                        }
                    }

                    customAlertDialog.dismiss();
                    Snackbar.make(view, R.string.widrawal_deleted, Snackbar.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sent outside the try, so the list reloads even when the deletion failed.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateList"));
            }
        });
        customAlertDialog.show();
    }


    /**
     * Writes every row so that only the matching id is default; if no row matches, all become
     * non-default. Example: rows 1, 2, 3 with withdrawalId 2 gives false, true, false. The Integer
     * id is unboxed and compared numerically with the long.
     */
    public void changeDefault(long withdrawalId) {
        try {
            Analytics.trackEvent("Saque_Programado", "Salvar_esse_saque_como_Padrao");
            List<Withdrawal> withDrawals = withDrawalDAO.queryForAll();
            if(withDrawals!=null && withDrawals.size()>0){
                for (Withdrawal withDrawal: withDrawals){
                    withDrawal.isDefault = withDrawal.id == withdrawalId;
                    withDrawalDAO.update(withDrawal);
                }
            }
            // Inside the try, so the reload is skipped if any update throws.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateList"));

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloading can also switch to the edit screen when the list has become empty.
     */
    private BroadcastReceiver mMessageReceiverListing = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateItems();
            // Needed because populateItems assigns a new list; notifyDataSetChanged alone would
            // redraw the old one.
            adapter.setList(withdrawalList);
            adapter.notifyDataSetChanged();
            Log.d(TAG, ":::::::::::::::::::::::::::::::" + " RECEIVE RECHARGE LIST " + ":::::::::::::::::::::::::::::::");
        }
    };

    @Override
    public Screen getCode() {
        return Screen.WITHDRAWAL;
    }

    /**
     * getDefaultAdapter returns null on devices without NFC hardware, so the result is true only
     * when an adapter exists and is enabled.
     */
    private boolean checkStateNFC(){
        boolean state = false;
        NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            state = true;
        }
        return state;
    }

    private void showNFCMessage(){
        View view = View.inflate(activity, R.layout.dialog_nfc_message, null);
        final CheckBox cbShowAgain = (CheckBox) view.findViewById(R.id.cbShowAgain);

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setView(view);
        customAlertDialog.setPositiveButton("HABILITAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if(cbShowAgain.isChecked()){
                    SharedPreferencesUtil.saveNFCMessage(getContext()); //Do not show this message again
                }

                // Settings.ACTION_NFC_SETTINGS exists from API 16 on, so older devices get the
                // general wireless settings screen instead.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }

                dialog.dismiss();
            }
        });
        customAlertDialog.show();
    }

}

/*
 * Binds Withdrawal rows into list items for ScheduledWithDrawalListFragment and turns each row's
 * option button into a popup that calls back into that fragment. getView reuses recycled views
 * through ViewHolder, places section headers on the assumption that the default row comes first,
 * and formats the account and amount. Menu choices go to changeDefault or deleteWithdrawal, or
 * open ScheduledWithDrawalEditFragment with the row id. The fragment's "updateList" receiver then
 * passes a fresh list in through setList.
 */
package br.com.elnoza.integrador.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Analytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Withdrawal adapter
 *
 */
public class WithdrawalAdapter extends BaseAdapter {

    /**
     * May be null; getCount then reports zero rows.
     */
    private List<Withdrawal> list = null;
    private LayoutInflater inflater = null;
    private ScheduledWithDrawalListFragment fragment;

    public WithdrawalAdapter(ScheduledWithDrawalListFragment fragment, List<Withdrawal> list) {
        super();
        this.fragment = fragment;
        // Reads the inflater from the fragment's activity, so the adapter must be created while
        // the fragment is attached.
        inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    /**
     * Does not refresh the view by itself; the caller must follow it with notifyDataSetChanged, as
     * the fragment's receiver does.
     */
    public void setList(List<Withdrawal> list) {
        this.list = list;
    }

    public int getCount() {
        return list == null ? 0 : list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Unboxes the Integer id, so a row with a null id throws NullPointerException.
        return list.get(position).id;
    }

    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.adapter_withdrawal_list_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        holder.position = position;

        final Withdrawal withdrawal = list.get(position);

        // The list arrives default-first, so position 1 is the first non-default row and carries
        // the "others" header. Without a default row, position 0 carries it. Visibility is set
        // on every bind because rows are recycled.
        if(withdrawal.isDefault){
            holder.labelSubTitle.setVisibility(View.VISIBLE);
            holder.labelSubTitle.setText(R.string.standard_withdrawal);
        } else {
            holder.labelSubTitle.setVisibility(View.GONE);
            if(position == (list.get(0).isDefault ? 1 : 0)) {
                holder.labelSubTitle.setVisibility(View.VISIBLE);
                holder.labelSubTitle.setText(R.string.others_withdrawal);
            }
        }

        // Hyphens are stripped first so that repeated binds do not add a second one. Example:
        // "45678" and "4567-8" both become "4567-8". An empty account makes substring throw.
        String _accountDigit = withdrawal.account.replaceAll("-","");
        String _account = _accountDigit.substring(0,_accountDigit.length()-1);
        String _digit = _accountDigit.substring(_accountDigit.length()-1);
        _account = _account + "-" + _digit;

        // Written back into the shared Withdrawal object, so the in-memory list holds the
        // hyphenated form until the next reload.
        withdrawal.account = _account;

        holder.labelAgency.setText(withdrawal.agency);
        holder.labelAccount.setText(withdrawal.account);

        // Zero shows an empty label. Example: amount 1500 renders as "1.500,00" with pt-BR
        // grouping and decimal symbols.
        if(withdrawal.amount!=0){
            DecimalFormat df = new DecimalFormat("##,###.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
            holder.labelAmount.setText(df.format((double) withdrawal.amount));
        } else {
            holder.labelAmount.setText("");
        }

        // Replaced on every bind so that a recycled view targets the id of its current row.
        holder.imageOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOption(v, withdrawal.id);
            }
        });

        return view;
    }

    private void clickOption(View v, final Integer id) {
        try {
            switch (v.getId()) {
                case R.id.imageOption:
                    PopupMenu popup = new PopupMenu(fragment.getActivity(), v);

                    popup.getMenuInflater().inflate(R.menu.clipboard_popup, popup.getMenu());

                    // Menu items are addressed by index 0 to 2, so this depends on the item order
                    // in the clipboard_popup resource. The first item is hidden when the row is
                    // already the default.
                    MenuItem item = popup.getMenu().getItem(0);
                    item.setVisible(true);
                    for(Withdrawal withdrawal : list){
                        if(withdrawal.getId() != null && withdrawal.getId().equals(id)){
                            //If is a default
                            if(withdrawal.isDefault)
                                item.setVisible(false);
                        }
                    }

                    item = popup.getMenu().getItem(1);
                    SpannableString updateTitle = new SpannableString(fragment.getActivity().getString(R.string.menu_update));
                    updateTitle.setSpan(new ForegroundColorSpan(fragment.getActivity().getResources().getColor(R.color.menu_button)), 0, updateTitle.length(), 0);
                    item.setTitle(updateTitle);

                    item = popup.getMenu().getItem(2);
                    SpannableString deleteTitle = new SpannableString(fragment.getActivity().getString(R.string.menu_delete));
                    deleteTitle.setSpan(new ForegroundColorSpan(fragment.getActivity().getResources().getColor(R.color.title)), 0, deleteTitle.length(), 0);
                    item.setTitle(deleteTitle);

                    popup.show();

                    // Attaching the listener after show still works, because the listener is only
                    // called on a later click.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.setdefault:
                                    fragment.changeDefault(id);
                                    break;
                                case R.id.update:

                                    Analytics.trackEvent("Saque_Programado", "Meus_Saques_Editar");

                                    ScheduledWithDrawalEditFragment scheduledWithDrawalEditFragment = new ScheduledWithDrawalEditFragment();
                                    Bundle args = new Bundle();
                                    // The Integer id is unboxed into the arguments under the key
                                    // "withdrawalId".
                                    args.putInt("withdrawalId", id);
                                    scheduledWithDrawalEditFragment.setArguments(args);

                                    ((MainActivity) fragment.getActivity()).switchFragment(scheduledWithDrawalEditFragment);
                                    LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(new Intent("updateList"));


                                    break;
                                case R.id.delete:
                                    fragment.deleteWithdrawal(id, false);
                                    break;
                            }
                            // Returns true for every item, marking the click as handled.
                            return true;
                        }
                    });

                    break;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the row's child views, found once per inflated view and stored as its tag, so recycled
     * rows skip findViewById.
     */
    public class ViewHolder {
        public View viewList;
        public TextView labelAgency;
        public TextView labelAccount;
        public TextView labelAmount;
        public TextView labelSubTitle;
        public ImageButton imageOption;
        public int position;

        ViewHolder(View view){
            viewList = view.findViewById(R.id.viewList);
            labelAgency = (TextView) view.findViewById(R.id.labelAgency);
            labelAccount = (TextView) view.findViewById(R.id.labelAccount);
            labelAmount = (TextView) view.findViewById(R.id.labelAmount);
            labelSubTitle = (TextView) view.findViewById(R.id.labelSubTitle);
            imageOption = (ImageButton) view.findViewById(R.id.imageOption);
        }
    }


}

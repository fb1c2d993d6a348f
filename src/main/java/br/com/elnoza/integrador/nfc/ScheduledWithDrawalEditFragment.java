/*
 * Lets the user create or edit a scheduled withdrawal (agency, account, owner, account type,
 * amount and default flag) and stores it through WithDrawalDAO. onCreateView builds the views,
 * opens the DAO, wires the listeners and, when arguments are present, fills the form from the
 * stored record. The listeners share three fields: holder for the owner, amount for the preset
 * amount, and positionType for the account type. save reads these fields, validates the input,
 * rejects duplicates, moves the default flag, then creates or updates the row and leaves through
 * showListActivity. An NFC prompt is shown on entry when NFC is off and the user has not opted
 * out.
 */
package br.com.elnoza.integrador.nfc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.CurrencyMask;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.UITools;
import br.com.elnoza.integrador.utils.Util;

import java.sql.SQLException;
import java.util.List;

public class ScheduledWithDrawalEditFragment extends FragmentBase<MainActivity> {

    private EditText textAgency, textAccount, textAmount;

    private Button btOwnerUnique, btOwner1, btOwner2, btOwner3;

    private TextView labelAmount1, labelAmount2, labelAmount3,
            myWithdrawalDetail3;

    private Button btAccountType;

    /**
     * Tag of the selected owner button; clickHolder overwrites it, and this initial value is saved
     * when no owner is picked and no record was loaded.
     */
    private int holder = 11;
    /**
     * Index of the highlighted preset amount label (1 to 3), or 0 when none is selected; it is not
     * a money value, and getValue turns it into one.
     */
    private int amount = 0;

    private View buttonSave;

    private CheckBox checkboxDefault;

    private WithDrawalDAO withDrawalDAO;

    private DatabaseHelper dh;

    /**
     * Id of the record being edited; any value of zero or below makes save create a new row
     * instead of updating one.
     */
    private Integer withdrawalId = -1;
    private Toolbar toolbar;

    /**
     * Zero-based index into R.array.account_type, with -1 meaning no type chosen; the stored
     * accountType is this index plus one.
     */
    private int positionType = -1;

    private  View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = View.inflate(activity,
                R.layout.fragment_scheduled_withdrawal_edit, null);

        // The helper is closed in onDestroyView, so the DAO built on its connection source is only
        // usable while this view exists.
        dh = new DatabaseHelper(getContext());

        try {
            withDrawalDAO = new WithDrawalDAO(dh.getConnectionSource());
        } catch (Exception e){
            e.printStackTrace();
        }

        // initFields must run before init, because init attaches listeners to the views it looks
        // up.
        initFields(view);

        init();

        Bundle shared = getArguments();

        if (shared != null) {
            // Bundle.getInt returns 0 when the key is missing, and withdrawalId 0 still leads save
            // to create rather than update.
            withdrawalId = shared.getInt("withdrawalId");
            load();
        } else {
            // A new withdrawal starts checked as default; save also forces the default flag when
            // no other withdrawal exists.
            checkboxDefault.setChecked(true);
        }

        // The prompt appears only when the adapter is missing or disabled and the user has not
        // asked to stop seeing it.
        if(!checkStateNFC() && !SharedPreferencesUtil.isNFCMessageOk(getContext()))
            showNFCMessage();

        activity.getToolbar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListActivity();
            }
        });

        activity.enableBack(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            showListActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBack() {
        showListActivity();
        return true;
    }

    /**
     * Looks up every view the listeners and save use, then focuses the agency field and asks for
     * the soft keyboard.
     */
    private void initFields(View view) {

        textAgency = (EditText) view.findViewById(R.id.textAgency);
        textAccount = (EditText) view.findViewById(R.id.textAccount);

        btOwnerUnique = (Button) view.findViewById(R.id.btOwnerUnique);
        btOwner1 = (Button) view.findViewById(R.id.btOwner1);
        btOwner2 = (Button) view.findViewById(R.id.btOwner2);
        btOwner3 = (Button) view.findViewById(R.id.btOwner3);
        btAccountType = (Button) view.findViewById(R.id.btAccountType);

        labelAmount1 = (TextView) view.findViewById(R.id.labelAmount1);
        labelAmount2 = (TextView) view.findViewById(R.id.labelAmount2);
        labelAmount3 = (TextView) view.findViewById(R.id.labelAmount3);
        textAmount = (EditText) view.findViewById(R.id.textAmount);

        myWithdrawalDetail3 = (TextView) view
                .findViewById(R.id.myWithdrawalDetail3);

        checkboxDefault = (CheckBox) view.findViewById(R.id.checkboxDefault);

        buttonSave = view.findViewById(R.id.buttonSave);

        textAgency.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * configura a tela
     */
    private void init() {

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each owner button carries its numeric tag in the layout; the tag becomes the new
                // holder value.
                clickHolder(Integer.parseInt(view.getTag().toString()));
            }
        };

        textAgency.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Once the agency reaches four characters, focus jumps to the account field so
                // typing can continue.
                if(textAgency.length() == 4)
                    textAccount.requestFocus();
            }
        });

        textAccount.addTextChangedListener(new TextWatcher() {

            // Set before the watcher rewrites the text itself, so the onTextChanged call caused by
            // that setText takes the else branch instead of masking again.
            private boolean isUpdating;

            private String mOldString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Masking starts from digits only, so typed or already-present dashes are dropped
                // before one dash is placed again.
                String mNewString = s.toString().replaceAll("[^\\d]", "");
                String result = "";

                if (!isUpdating) {

                    StringBuilder mask = new StringBuilder("#");

                    if(mNewString.length() > 1) {

                        for (int x = 0; x < mNewString.length()-1; x++) {
                            mask.append("#");
                        }

                        // The mask has one '#' per digit, and the dash goes in before the last
                        // one: with digits 12345 the mask becomes ####-# and the text becomes
                        // 1234-5, while a single digit gets no dash.
                        mask.insert(mask.length()-1, "-");
                    }

                    int i = 0;

                    for (char c : mask.toString().toCharArray()) {
                        if (c == '#') {
                            try {
                                result = result + mNewString.charAt(i);
                            } catch (Exception ex) {
                                break;
                            }
                            i++;
                        } else {
                            try {
                                result = result + c;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }

                    // The flag must be raised before setText, because setText calls onTextChanged
                    // again at once and the else branch clears the flag.
                    isUpdating = true;

                    textAccount.setText(result);

                    // The cursor moves to the end because replacing the whole text would otherwise
                    // leave it out of place.
                    textAccount.setSelection(result.length());

                } else {
                    mOldString = mNewString;
                    isUpdating = false;

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Dashes and leading zeros are removed, with the lookahead keeping a lone 0, so
                // 0012345-6 counts as 123456 (six digits) and chooses type index 0; eight or more
                // digits choose index 1.
                String account = textAccount.getText().toString().replaceAll("-", "").replaceFirst("^0+(?!$)","");

                Log.d(TAG, "afterTextChanged" + account.length());
                if(account.length() >= 8){
                    // This runs on every account change, including the setText in load; load sets
                    // the account before the type, so the stored type wins.
                    btAccountType.setText(getResources().getStringArray(R.array.account_type)[1]);
                    positionType = 1;
                } else {
                    btAccountType.setText(getResources().getStringArray(R.array.account_type)[0]);
                    positionType = 0;
                }

            }
        });

		/*
         * PROPRIETARIO DA CONTA
		 */

        btOwnerUnique.setOnClickListener(onClickListener);
        btOwner1.setOnClickListener(onClickListener);
        btOwner2.setOnClickListener(onClickListener);
        btOwner3.setOnClickListener(onClickListener);

        /*
         * VALOR
		 */
        labelAmount1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickAmount(1);
            }
        });
        labelAmount2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickAmount(2);
            }
        });
        labelAmount3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                clickAmount(3);
            }
        });

        /*
         * BOTAO SALVAR
		 */
        buttonSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                save();
            }
        });

		/*
         * CONTA CORRENTE OU POUPANCA
		 */
        btAccountType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CustomAlertDialog alert = new CustomAlertDialog(activity);
                alert.setTitle(R.string.account_type);
                // positionType preselects the current choice in the dialog, and picking an item
                // updates both the button text and the index.
                alert.setSingleChoiceItems(getResources().getStringArray(R.array.account_type), positionType, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btAccountType.setText(getResources().getStringArray(R.array.account_type)[which]);
                        positionType = which;
                        dialog.dismiss();
                    }
                });

                alert.setPositiveButton("Cancelar", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });

        // Typing a custom amount clears any highlighted preset label and resets amount, so save
        // falls back to parsing this field.
        textAmount.addTextChangedListener(new CurrencyMask(textAmount, new CurrencyMask.CurrencyMaskListener(){
            @Override
            public void onChange() {
                clearAmount();
                amount = 0;
                Log.d(TAG, textAmount.getText().toString());
            }
        }));

        myWithdrawalDetail3.setText(Html
                .fromHtml(getString(R.string.my_withdrawal_detail3)));
    }

    /**
     * Fills the form from the stored withdrawal; when no row matches withdrawalId, it only records
     * the registration screen view.
     */
    private void load(){

        Withdrawal withdrawal = null;

        try {
            withdrawal = withDrawalDAO.queryForId(withdrawalId.longValue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(withdrawal != null){

            textAgency.setText(withdrawal.agency);
            textAccount.setText(withdrawal.account);

            // clickHolder is reused so the owner buttons are restyled the same way as for a tap.
            clickHolder(withdrawal.holder);

            // Stored types are one-based: a stored 2 selects array entry 1.
            positionType = withdrawal.accountType - 1;
            btAccountType.setText(getResources().getStringArray(R.array.account_type)[positionType]);

            // When the stored amount equals one of the preset labels, that label is highlighted;
            // otherwise the number is written into the free amount field.
            int pos = getAmount(withdrawal.amount);

            if(pos > 0){
                clickAmount(pos);
            } else {
                textAmount.setText(String.valueOf(withdrawal.amount));
            }

            checkboxDefault.setChecked(withdrawal.isDefault);
            // A record that is already the default cannot be unchecked here, so the default flag
            // can only move when another record is saved as default.
            checkboxDefault.setEnabled(!withdrawal.isDefault);

        } else {
            Analytics.trackScreen("Saque_Programado", "Cadastrar_Saque");
        }
    }

    /**
     * Checks run in order, and the first failure shows its message and stops, so nothing is
     * written to the database.
     */
    private void save() {

        if(!isDataFieldValid()){

            UITools.showError(getActivity(), null, getString(R.string.agency_account_invalid));

        } else if(textAgency == null || textAgency.getText() == null || textAgency.getText().toString().length() <= 0) {

            UITools.showError(getActivity(), null, getString(R.string.agency_required));

        } else if(textAccount == null || textAccount.getText() == null || textAccount.getText().toString().length() <= 0) {

            UITools.showError(getActivity(), null, getString(R.string.account_required));

        } else if(positionType == -1) {

            UITools.showError(getActivity(), null, getString(R.string.account_type_required));

        } else {

            Withdrawal item = new Withdrawal();
            item.agency = textAgency.getText().toString();
            // The account is stored without its display dash, so 1234-5 is saved as 12345.
            item.account = textAccount.getText().toString().replaceAll("-", "");
            item.holder = holder;
            // Converts the zero-based dialog index back to the one-based stored type.
            item.accountType = positionType + 1;

            if(amount > 0){
                // A selected preset label supplies the amount through getValue, and the typed
                // field is then ignored.
                item.amount = getValue(amount);
            } else {
                try {

                    String amount = textAmount.getText().toString().replaceAll("[.]","");
                    // Dots are removed and everything from the comma on is dropped, so 1.250,00
                    // becomes 1250; text without a comma makes substring throw, and the catch sets
                    // the amount to 0.
                    item.amount = Integer.parseInt(amount.substring(0, amount.indexOf(",")));

                    // Typed amounts must be multiples of ten: 1250 passes, while 1255 shows the
                    // validation message and ends save.
                    if(!verifyAmount(item.amount)){
                        UITools.showError(getActivity(), null, getString(R.string.amount_validation));
                        return;
                    }

                } catch (Exception e){
                    item.amount = 0;
                }
            }

            item.isDefault = checkboxDefault.isChecked();

            List<Withdrawal> list = null;

            try {
                list = withDrawalDAO.queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Duplicates are checked before any default flag is touched, so a rejected save leaves
            // existing rows unchanged.
            if(isDuplicate(item, list)){
                UITools.showError(getActivity(), null, getString(R.string.widrawal_validate_duplicate));
                return;
            }

            // Other defaults are cleared before this item is written, so the saved item ends up as
            // the only default; with no stored rows the item becomes the default whatever the
            // checkbox says.
            if(list != null && list.size() > 0){
                if(item.isDefault){
                    removeDefault(list);
                }
            } else {
                item.isDefault = true;
            }

            try {
                // When editing, the item takes the loaded id, so update replaces that row instead
                // of adding one.
                if(withdrawalId > 0){
                    item.id = withdrawalId;
                    withDrawalDAO.update(item);
                    Snackbar.make(view, R.string.widrawal_edited, Snackbar.LENGTH_SHORT).show();

                } else {
                    withDrawalDAO.create(item);
                    Snackbar.make(view, R.string.widrawal_saved, Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(item.isDefault){
                Analytics.trackEvent("Saque_Programado", "Salvar_esse_saque_como_Padrao");
            }

            Analytics.trackEvent("Saque_Programado", "Salvar_Saque");

            closeKeyboard();
            // Leaving through showListActivity also refreshes the list screen through its
            // broadcast.
            showListActivity();
        }

    }

    /**
     * Zeros are removed before the emptiness check, so an all-zero agency such as 0000, or account
     * 000-0, is rejected as invalid.
     */
    private boolean isDataFieldValid(){
        boolean status = true;

        String agency = textAgency.getText().toString().replaceAll("0","");
        String conta = textAccount.getText().toString().replaceAll("-", "").replaceAll("0","");

        if(Strings.isNullOrWhite(agency)){
            status = false;
        }

        if(Strings.isNullOrWhite(conta)){
            status = false;
        }

        return status;
    }

    private boolean verifyAmount(int value){

        boolean status;

        try {

           // Only the remainder is tested: 40 passes and 45 fails, and zero also passes.
           status = value % 10 == 0;

        } catch (Exception e){
            status = false;
        }

        return status;
    }

    /**
     * With no stored withdrawals the user goes home; otherwise the list screen is shown and a
     * local "updateList" broadcast tells listeners to reload.
     */
    private void showListActivity(){

        activity.setActionBarMenu();

        if(widthdrawalList() == null || widthdrawalList().size() == 0){
            activity.switchFragment(new HomeFragment());
        } else {
            activity.setTitle(getString(R.string.withdrawal_toolbar_title));
            activity.switchFragment(new ScheduledWithDrawalListFragment());
            activity.setDefaultToolbarClick();

            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("updateList"));
        }

    }

    /**
     * Stores the chosen owner tag and restyles all four owner buttons so that only the matching
     * one looks selected.
     */
    private void clickHolder(int tag) {

        holder = tag;

        verifyView(btOwnerUnique);
        verifyView(btOwner1);
        verifyView(btOwner2);
        verifyView(btOwner3);
    }

    private void verifyView(Button button){

        // The selected button gets the selected background and opaque gray text; the others get 33
        // alpha over the same gray, which makes them faint.
        button.setBackgroundResource(holder == Integer.parseInt(button.getTag().toString()) ? R.drawable.button_selected
                : R.drawable.button_unselected);
        button.setTextColor(holder == Integer.parseInt(button.getTag().toString()) ? Color.parseColor("#666666") : Color
                .parseColor("#33666666"));
    }

    /**
     * Toggles a preset amount: tapping the label already selected leaves all three unhighlighted
     * and sets amount to 0, and any other tag highlights its label.
     */
    private void clickAmount(int tag) {

        // All labels are reset first, so at most one label is highlighted after this call.
        clearAmount();

        switch (tag) {
            case 1:
                if (amount == tag) {
                    tag = 0;
                } else {
                    labelAmount1.setBackgroundResource(R.drawable.shape_rectangle_filled);
                    labelAmount1.setTextColor(getResources().getColor(android.R.color.white));
                }
                break;
            case 2:
                if (amount == tag) {
                    tag = 0;
                } else {
                    labelAmount2.setBackgroundResource(R.drawable.shape_rectangle_filled);
                    labelAmount2.setTextColor(getResources().getColor(android.R.color.white));
                }
                break;
            case 3:
                if (amount == tag) {
                    tag = 0;
                } else {
                    labelAmount3.setBackgroundResource(R.drawable.shape_rectangle_filled);
                    labelAmount3.setTextColor(getResources().getColor(android.R.color.white));
                }
                break;

            default:
                break;
        }

        if(tag >= 0){
            // Any typed amount is cleared so it cannot compete with the preset when save runs.
            textAmount.setText("");
        }

        // amount is set last, after the text field is cleared, so a reset of amount by that
        // field's change listener cannot overwrite the new tag.
        amount = tag;
    }

    private void clearAmount() {

        labelAmount1.setBackgroundResource(R.drawable.shape_rectangle);
        labelAmount1.setTextColor(getResources().getColor(R.color.details));
        labelAmount2.setBackgroundResource(R.drawable.shape_rectangle);
        labelAmount2.setTextColor(getResources().getColor(R.color.details));
        labelAmount3.setBackgroundResource(R.drawable.shape_rectangle);
        labelAmount3.setTextColor(getResources().getColor(R.color.details));

    }

    /**
     * Reads the chosen preset label and keeps only its digits, so label text 1.000 gives 1000; an
     * unknown tag or text with no digits gives 0.
     */
    private int getValue(int tag){
        int result = 0;
        String text = "";

        try {
            switch (tag) {
                case 1:
                    text = labelAmount1.getText().toString();
                    break;
                case 2:
                    text = labelAmount2.getText().toString();
                    break;
                case 3:
                    text = labelAmount3.getText().toString();
                    break;

                default:
                    break;
            }

            // With tag 0 the text stays empty, parseInt throws, and the catch returns 0.
            result = Integer.parseInt(text.replaceAll("\\D+",""));
        } catch (Exception e){
            result = 0;
        }

        return result;
    }

    /**
     * Reverse of getValue: returns the number (1 to 3) of the first label whose digits equal
     * value, or 0 if none match or a label's digits cannot be parsed.
     */
    private int getAmount(int value){

        try {
            if(Integer.parseInt(labelAmount1.getText().toString().replaceAll("\\D+","")) == value)
                return 1;

            if(Integer.parseInt(labelAmount2.getText().toString().replaceAll("\\D+","")) == value)
                return 2;

            if(Integer.parseInt(labelAmount3.getText().toString().replaceAll("\\D+","")) == value)
                return 3;
        } catch (Exception e){
            return 0;
        }

        return 0;
    }

    /**
     * Clears the default flag on every stored row that has it, writing each change back one row at
     * a time.
     */
    private void removeDefault(List<Withdrawal> list){

        for(Withdrawal item : list){
            if(item.isDefault){
                item.isDefault = false;

                try {
                    withDrawalDAO.update(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Two withdrawals are duplicates when account, agency, type, amount and owner all match; the
     * row being edited is skipped by comparing ids with withdrawalId.
     */
    private boolean isDuplicate(Withdrawal item, List<Withdrawal> list){

        boolean status = false;
        if(list.size() != 0){

            for(Withdrawal saque : list) {

                if(withdrawalId != saque.id) {

                    if (item.account.equals(saque.account) && item.agency.equals(saque.agency)
                            && item.accountType == (saque.accountType)
                            && item.amount == saque.amount && item.holder == saque.holder) {

                        status = true;
                        break;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Shows the NFC prompt; its positive button records the opt-out when the checkbox is ticked,
     * then opens the system settings.
     */
    private void showNFCMessage(){

        final View view = View.inflate(activity, R.layout.dialog_nfc_message, null);
        final CheckBox cbShowAgain = (CheckBox) view.findViewById(R.id.cbShowAgain);

        final CustomAlertDialog alert = new CustomAlertDialog(activity);
        alert.setView(view);
        alert.setPositiveButton("HABILITAR", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (cbShowAgain.isChecked())
                    SharedPreferencesUtil.saveNFCMessage(getContext());

                // The NFC settings screen action exists only from Jelly Bean on, so older versions
                // open the wireless settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }

                dialog.dismiss();
            }
        });

        alert.show();

    }

    @Override
    public void onDestroyView() {
        dh.close();
        super.onDestroyView();
    }

    @Override
    public Screen getCode() {
        return Screen.WITHDRAWALEDIT;
    }

    /**
     * True only when the device has an NFC adapter and that adapter is enabled.
     */
    private boolean checkStateNFC(){

        boolean status = false;

        NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        if(nfcAdapter != null && nfcAdapter.isEnabled()){
            status = true;
        }

        return  status;
    }

    private void closeKeyboard() {
        Util.hideKeyboard(activity);
    }

    /**
     * Returns every stored withdrawal, or null when the query fails; showListActivity treats null
     * like an empty list.
     */
    private List<Withdrawal> widthdrawalList() {

        List<Withdrawal> listSaque = null;

        try {

            withDrawalDAO.queryBuilder().orderBy("isDefault", false);
            listSaque = withDrawalDAO.queryForAll();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return listSaque;

    }
}

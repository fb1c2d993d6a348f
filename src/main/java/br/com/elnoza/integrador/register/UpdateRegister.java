/*
 * Loads the locally stored accounts, asks the register service which have pending documents, and
 * merges the answer into one RegisterDocuments per local account, with enable set on those the
 * server listed. Depending on checkDeclineRegister and firstAccess, the listener then shows or
 * hides the menu entry, passes banners to the home screen, opens the update dialog, or goes
 * straight to ListAccountFragment. All work after the account query runs in the service listener,
 * so an error or empty answer ends there without reaching onLoadRegisterCallBack.
 */
package br.com.elnoza.integrador.register;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.home.HomeFragment;
import br.com.elnoza.integrador.register.model.Register;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.register.service.RegisterService;
import br.com.elnoza.integrador.ui.OnLoadRegisterCallBack;
import br.com.elnoza.integrador.utils.DatabaseHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class UpdateRegister {
    public void getDocument(final boolean checkDeclineRegister, final FragmentManager fragmentManager, final Activity activity, final boolean firstAccess, final OnLoadRegisterCallBack onLoadRegisterCallBack){
        try {
            // The helper is closed in finally right after the query; only the loaded account list
            // is kept.
            final DatabaseHelper databaseHelper = new DatabaseHelper(activity);
            final List<Account> accounts;
            try {
                final AccountDAO dao = new AccountDAO(databaseHelper.getConnectionSource());
                accounts = dao.queryForAll();
            } finally {
                databaseHelper.close();
            }

            final ArrayList<RegisterDocuments> newlist = new ArrayList<>();

            new RegisterService().getDocumentPendent(accounts, new RegisterService.RegisterServiceListerner() {
                @Override
                public void onResult(boolean error, String json) {
                    // A null body or an error ends silently, leaving the menu entry as it was.
                    if(json == null || error)
                        return;

                    Register register = new Gson().fromJson(json, new TypeToken<Register>(){}.getType());
                    // No documents hides the menu entry and stops, except on first access, where
                    // an empty list still continues.
                    if(register == null || register.documents == null || (register.documents.size() == 0 && !firstAccess)) {
                        if(activity instanceof  MainActivity)
                            ((MainActivity)activity).setVisibilityMenuAtualizacaoCadastral(View.GONE);
                        return;
                    }
                    if(activity instanceof  MainActivity)
                        ((MainActivity)activity).setVisibilityMenuAtualizacaoCadastral(View.VISIBLE);

                    for (Account a : accounts) {
                        RegisterDocuments accountDocuments = new RegisterDocuments();
                        accountDocuments.name = a.getName();

                        accountDocuments.image = a.getImage();
                        accountDocuments.type = a.getOwnership();
                        accountDocuments.digit = a.getAccountDigit();
                        // Agency and account are compared as numbers, so a stored "0123" matches a
                        // server value of 123.
                        accountDocuments.agency = Integer.parseInt(a.getAgency());
                        accountDocuments.account = Integer.parseInt(a.getAccount());
                        accountDocuments.enable = false;

                        // The first server entry with the same agency and account supplies the
                        // pending list; accounts with no match stay with enable false.
                        for (RegisterDocuments serverDocuments : register.documents) {
                            Integer account = Integer.parseInt(a.getAccount());
                            Integer agency = Integer.parseInt(a.getAgency());
                            if (agency.equals(serverDocuments.agency) && account.equals(serverDocuments.account)) {
                                accountDocuments.listPendent = serverDocuments.listPendent;
                                accountDocuments.enable = true;
                                break;
                            }
                        }
                        newlist.add(accountDocuments);
                    }

                    if(fragmentManager == null || fragmentManager.getFragments() == null)
                        return;

                    // On the home screen banners are passed on only when this is not the first
                    // access.
                    if(fragmentManager.getFragments().get(0) instanceof HomeFragment){
                        if(register.banners != null && onLoadRegisterCallBack != null && firstAccess == false)
                            onLoadRegisterCallBack.appendBanner(register.banners);

                        if(newlist.size() == 0) {
                            return;
                        }
                    }

                    if(!checkDeclineRegister) {
                        if(firstAccess) {

                            // verifyNewAccount returns true as soon as any entry is enabled, and
                            // false when no account exists; first access is recorded whether the
                            // dialog opens or not.
                            boolean msgDialog = verifyNewAccount(accounts, newlist);
                            if(msgDialog) {
                                openDialogUpdateRegister(fragmentManager, activity, newlist, true);
                            }
                            updateFirstAccess(activity, accounts);
                        }

                        if(!firstAccess) {
                            // Outside first access the dialog opens only when
                            // DialogUpdateRegister.showAgain allows it.
                            if(DialogUpdateRegister.showAgain())
                                openDialogUpdateRegister(fragmentManager, activity, newlist, false);
                        }

                    }else if(checkDeclineRegister && !firstAccess){
                        // After the register was declined, the account list opens directly without
                        // the dialog.
                        if(activity instanceof MainActivity)
                            ((MainActivity)activity).hideProgressDialog();
                        openListAccount(activity, newlist);
                    }
                }
            });
         } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean verifyNewAccount(List<Account> accounts, ArrayList<RegisterDocuments> newlist){
        for (Account account : accounts) {
            for(RegisterDocuments registerDocuments : newlist){
                if(registerDocuments.enable) {
                    return true;
                }
            }
        }

        return false;
    }

    public void updateFirstAccess(Activity activity, List<Account> accountList){
        // Each stored account is saved again through a new Account instance that records the first
        // access.
        for (Account account : accountList) {

            Account newAccount = new Account();
            newAccount.saveUpdateFirstAccess(activity, account);
        }
    }

    public void openDialogUpdateRegister(FragmentManager fragmentManager, final Activity activity, final ArrayList<RegisterDocuments> list, boolean firstAccess){
        final DialogUpdateRegister dialogRegister = new DialogUpdateRegister();
        // The static firstAccess flag is set before the dialog is shown, so the dialog can read
        // it.
        DialogUpdateRegister.firstAccess = firstAccess;
        dialogRegister.show(fragmentManager, "");

        dialogRegister.listerner  = new DialogUpdateRegister.DialogUpdateRegisterListerner() {
            @Override
            public void processUpdate() {
                // Accepting the update closes the dialog and opens the account list with the
                // merged entries.
                dialogRegister.dismiss();
                openListAccount(activity, list);
            }
        };
    }


    private void openListAccount(Activity activity, ArrayList<RegisterDocuments> list){
        ListAccountFragment fragment = new ListAccountFragment();
        Bundle b = new Bundle();
        b.putSerializable(ListAccountFragment.BUNDLE_ACCOUNT, list);
        fragment.setArguments(b);
        // An activity of any other type opens nothing.
        if(activity instanceof TransactionActivity) {
            ((TransactionActivity) activity).switchFragment(fragment);
        }else if(activity instanceof MainActivity) {
            ((MainActivity) activity).switchFragment(fragment);
        }
    }

}

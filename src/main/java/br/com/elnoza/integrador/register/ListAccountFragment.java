/*
 * Lists the user's accounts for the registration update flow, and sends a tap on an account either
 * to authentication or to a dialog explaining why it cannot go on. The account list arrives as a
 * serialized ArrayList in the fragment arguments. It is read once in onCreate and wrapped in a new
 * adapter on every onResume. For each enabled account, the adapter folds the GCC results of its
 * pending documents into a state of 0, 1 or 2, which picks both the status text and the tap
 * action. Disabled accounts get a fixed grey message and no tap action.
 */
package br.com.elnoza.integrador.register;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.register.model.Pendente;
import br.com.elnoza.integrador.register.model.RegisterDocuments;
import br.com.elnoza.integrador.register.model.RegisterDocumentsPendente;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.Sizes;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ListAccountFragment extends FragmentBase<MainActivity> implements DialogDocumentInvalid.DialogDocumentInvalidListerner {

    @Override
    public Screen getCode() {
        return Screen.REGISTER_LIST_ACCOUNT;
    }

    private RecyclerView   list;
    private Adapter        adapter;
    /**
     * Key used both to receive the account list in this fragment's arguments and to pass a single
     * account on to AuthenticateFragment.
     */
    public static String BUNDLE_ACCOUNT = "BUNDLE_ACCOUNT";

    private ArrayList<RegisterDocuments> listDoc;
    /**
     * Kept so that the decoration added on an earlier onResume can be removed before a new one is
     * added.
     */
    private HorizontalDividerItemDecoration divider;

    public ListAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.trackScreen("Atualizacao_Cadastral", "Lista_de_Contas");

        Bundle bundle = getArguments();
        // The arguments must be present and must hold an ArrayList<RegisterDocuments> under
        // BUNDLE_ACCOUNT. Missing arguments throw here, while a missing list only shows up later
        // in showList.
        listDoc = (ArrayList<RegisterDocuments>) bundle.getSerializable(BUNDLE_ACCOUNT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_list_account, null);
        list = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showList();
    }

    /**
     * Rebuilds the adapter from listDoc on every resume. An empty list leaves the RecyclerView
     * untouched. A null list makes getItemCount throw, which is caught and printed, so the screen
     * simply shows nothing.
     */
    private void showList() {

        try {
            adapter = new Adapter(listDoc);

            if (adapter.getItemCount() > 0) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
                list.setLayoutManager(layoutManager);

                HorizontalDividerItemDecoration horizontalDecoration = new HorizontalDividerItemDecoration.Builder(activity)
                        .color(Color.parseColor("#33666666"))
                        .size(1)
                        .build();

                // Removing the previous divider keeps repeated resumes from stacking several
                // dividers under each row.
                if (divider != null) {
                    list.removeItemDecoration(divider);
                }
                divider = horizontalDecoration;
                list.addItemDecoration(horizontalDecoration);
                list.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class Adapter extends RecyclerView.Adapter <ViewHolder> {

        private List<RegisterDocuments> accountList;

        public Adapter(List<RegisterDocuments> accountList) {
            this.accountList = accountList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.adapter_register_account, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Rows are recycled, so each branch below sets the status text, colour, block
            // visibility and click behaviour itself rather than relying on what a previous account
            // left in the views.
            final RegisterDocuments account = accountList.get(position);

            Sizes sizes = Sizes.getInstance(activity);
            // The image is scaled to 50 dp on each side; when the helper returns null, the default
            // avatar is shown instead.
            Bitmap resized = BitmapHelper.getResizedBitmap(sizes.getDip(50), sizes.getDip(50), account.image);
            if(resized != null){
                holder.profile.setImageBitmap(resized);
            }else{
                holder.profile.setImageResource(R.mipmap.ic_avatar);
            }

            holder.name.setText(account.name);
            holder.account.setText(account.agency + "  |  " + account.account);
            if(account.enable) {
                // Restores the layout defaults captured by the ViewHolder, undoing any grey
                // disabled styling left over from a recycled row.
                holder.stateBlock.setVisibility(holder.defaultBlockVisibility);
                holder.status.setText(holder.defaultStatus);
                holder.status.setTextColor(holder.defaultStatusColors);
                // Computed at bind time and captured by the click listener below. State 0 keeps
                // the layout's default status text.
                final int returnStateGCC = verifyGCC(account);
                if(returnStateGCC == 1){
                    holder.status.setText(getResources().getString(R.string.register_list_account_message_01));
                }else if(returnStateGCC == 2){
                    holder.status.setText(getResources().getString(R.string.register_list_account_message_02));
                }

                // setOnClickListener also makes the row clickable again after a disabled account
                // turned clickability off. The listener keeps the bind-time position, and
                // authenticate() reads accountList at that index.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (returnStateGCC == 1) {
                            Analytics.trackEvent("Atualizacao_Cadastral", "Lista_de_Contas_Reenviar_os_Documentos");
                            final DialogDocumentInvalid dialogDocumentInvalid = new DialogDocumentInvalid();
                            dialogDocumentInvalid.show(ListAccountFragment.this.getFragmentManager(), "");
                            // Confirming this dialog authenticates the same account and then
                            // dismisses the dialog; the listener is assigned just after show(), so
                            // it must be in place before the user taps.
                            dialogDocumentInvalid.listerner = new DialogDocumentInvalid.DialogDocumentInvalidListerner() {
                                @Override
                                public void processUpdate() {
                                    authenticate(position);
                                    dialogDocumentInvalid.dismiss();
                                }
                            };
                        } else if(returnStateGCC == 2){
                            Analytics.trackEvent("Atualizacao_Cadastral", "Lista_de_Contas_Cadastro_Não_Atualizado");
                            final DialogDocumentNotUpdate dialogDocumentNotUpdate = new DialogDocumentNotUpdate();
                            dialogDocumentNotUpdate.show(ListAccountFragment.this.getFragmentManager(), "");
                            // This dialog offers no way forward: its confirmation only records the
                            // event and closes.
                            dialogDocumentNotUpdate.listerner = new DialogDocumentNotUpdate.DialogDocumentNotUpdateListerner() {
                                @Override
                                public void processUpdate() {
                                    Analytics.trackEvent("Atualizacao_Cadastral", "Lista_de_Contas_POP_UP_Va_ate_uma_agencia_Ok");
                                    dialogDocumentNotUpdate.dismiss();
                                }
                            };
                        } else {
                            Analytics.trackEvent("Atualizacao_Cadastral", "Lista_de_Contas_Atualizar_Agora");
                            authenticate(position);
                        }
                    }
                });
            } else {
                // For disabled accounts the listener is removed and the row made unclickable, so a
                // tap does nothing.
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
                holder.stateBlock.setVisibility(View.VISIBLE);

                holder.status.setText(getResources().getString(R.string.register_list_account_message_03));
                holder.status.setTextColor(Color.parseColor("#666666"));
            }
        }

        /**
         * Opens AuthenticateFragment for the account at position. It passes the account as a
         * Serializable under BUNDLE_ACCOUNT and replaces the current screen through the activity.
         */
        private void authenticate(int position){
            Analytics.trackEvent("Atualizacao_Cadastral", "Acessar_a_Conta_Acessar");
            final RegisterDocuments account = accountList.get(position);
            AuthenticateFragment frag = new AuthenticateFragment();
            Bundle b = new Bundle();
            b.putSerializable(BUNDLE_ACCOUNT, account);
            frag.setArguments(b);
            activity.switchFragment(frag);
        }

        @Override
        public int getItemCount() {
            return accountList.size();
        }

        /**
         * Redraws all rows from the same list object; it does not reload listDoc.
         */
        public void refresh(){
            notifyDataSetChanged();
        }

        // Returns 2 if any pending document has GCC result 2, otherwise 1 if any has result 1, else 0
        private int verifyGCC(RegisterDocuments account){
            // Example: pending results 1, 0, 1 set one and return 1, while a single 2 anywhere
            // returns 2 even alongside several 1s. An account with no pending entries, or only
            // results other than 1 and 2, returns 0. listPendent and each pendent list must be
            // non-null.
            boolean one = false;
            boolean two = false;
            int result = 0;

            if(account.listPendent.size() > 0){
                for (Pendente p : account.listPendent){
                    if(p.pendent.size() > 0){
                        for (RegisterDocumentsPendente doc : p.pendent){
                            if(doc.resultGCC == 1) one = true;
                            if(doc.resultGCC == 2) two = true;
                        }
                    }
                }
            }

            if(two){
                result = 2;
            }else{
                if(one && !two){
                    result = 1;
                }
            }

            return result;
        }

    }

    /**
     * Holds the row views plus the status text, text colours and block visibility read from the
     * newly inflated layout, so that enabled rows can go back to those defaults after being reused
     * for a disabled account.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {


        private TextView name;
        private TextView account;
        private TextView status;
        private ImageView profile;
        private View stateBlock;
        private CharSequence defaultStatus;
        private ColorStateList defaultStatusColors;
        private int defaultBlockVisibility;

        public ViewHolder(View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.name);
            this.account = (TextView) itemView.findViewById(R.id.account);
            this.status = (TextView) itemView.findViewById(R.id.status);
            this.profile = (ImageView) itemView.findViewById(R.id.profile);
            this.stateBlock = itemView.findViewById(R.id.state_block);
            this.defaultStatus = status.getText();
            this.defaultStatusColors = status.getTextColors();
            this.defaultBlockVisibility = stateBlock.getVisibility();
        }

    }

    /**
     * Empty implementation for DialogDocumentInvalidListerner; the dialogs opened from rows are
     * given their own anonymous listeners instead of this fragment.
     */
    @Override
    public void processUpdate() {

    }
}

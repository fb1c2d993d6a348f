/*
 * Shows the cheques saved on the device but not yet sent as a list. Each row can be edited,
 * deleted or moved to the history, and floating buttons capture a new cheque or open the history.
 * onCreate creates the data source, onCreateView inflates the layout, looks up the views and wires
 * the buttons, and onResume reloads the unsent cheques and rebuilds the adapter. Capturing is a
 * chain of activities: the camera screen returns a cheque under request code 5, which is then
 * opened in the save screen under request code 6. The cheque list, the map of decoded preview
 * bitmaps and the selection array are shared by the adapter, the dialogs and the delete listeners;
 * all index by list position except the bitmap map, which keys by cheque id.
 */
package br.com.elnoza.integrador.account.access.depositocheque;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.depositocheque.captura.CameraChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.captura.SalvaChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.consulta.HistoricoChequeActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.ui.floating.FloatingActionButton;
import br.com.elnoza.integrador.ui.floating.FloatingActionsMenu;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.SharedPreferencesUtil;
import br.com.quatelio.cmc7.CMC7Conta;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DepositoChequeHomeFragment extends FragmentBase<MainActivity> {

    private TextView tvTitle;

    private View view;
    private DepositoChequeDataSource dataSource;
    private ListView lvChequesSalvos;
    private FloatingActionsMenu fmShow;
    private FloatingActionButton fbVerHistorico;
    private FloatingActionButton fbCapturarCheque;
    private List<ChequeVO> chequesSalvos;
    /**
     * Decoded preview images keyed by cheque id. getView recycles and replaces the entry for a
     * cheque each time its row is drawn, and onPause recycles all of them when the activity
     * finishes.
     */
    private HashMap<Long, Bitmap> bitmaps = new HashMap<>();
    private TextView tvMsgChequeVazio;
    /**
     * Selection flags keyed by position in chequesSalvos; read by the multi-delete menu item and
     * removed by the delete listeners.
     */
    private SparseBooleanArray selected = new SparseBooleanArray();
    /**
     * Used both as the SharedPreferences file name and as the key of the boolean stored in it by
     * the notice dialog.
     */
    private static final String AVISO_CHEQUE = "aviso_cheque";
    String cameraPermission = Manifest.permission.CAMERA;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before onResume first calls getChequesNaoEnviados.
        dataSource = new DepositoChequeDataSource(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept in a field because getObjects looks up every child through it; it is
        // inflated without a parent, so the container argument is not used.
        this.view = View.inflate(activity, R.layout.deposito_cheque_home, null);
        // getObjects must run before setObjects, which attaches listeners to the buttons it finds.
        getObjects();
        setObjects();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the data source on every resume, so changes made in the capture, save or
        // history screens appear without handling their results one by one.
        chequesSalvos = dataSource.getChequesNaoEnviados();
        showList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bitmaps are recycled only when the hosting activity is going away; on an ordinary pause
        // they are kept, since the list may still show them.
        if (activity.isFinishing()) {
            Iterator<Bitmap> iterator = bitmaps.values().iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next();
                bitmap.recycle();
            }
        }
    }

    private void getObjects() {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        lvChequesSalvos = (ListView) view.findViewById(R.id.lvCheques);
        fmShow = (FloatingActionsMenu) view.findViewById(R.id.fmShow);
        fbVerHistorico = (FloatingActionButton) view.findViewById(R.id.fbVerHistorico);
        fbCapturarCheque = (FloatingActionButton) view.findViewById(R.id.fbCapturarCheque);
        tvMsgChequeVazio = (TextView) view.findViewById(R.id.tvMsgChequeVazio);
    }

    private void setObjects() {
        fbVerHistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fmShow.collapseImmediately();
                // Request code 0 is shared with editCheque; onActivityResult has no case for it,
                // so a RESULT_OK from either screen matters only through the reload in onResume.
                startActivityForResult(new Intent(activity, HistoricoChequeActivity.class), 0);
            }
        });

        fbCapturarCheque.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission granted the camera screen opens with request code 5; without
                // it, a dialog explains the need only when the system says a rationale should be
                // shown, and otherwise nothing opens.
                if (activity.hasPermission(cameraPermission)) {
                    startActivityForResult(new Intent(activity, CameraChequeActivity.class), 5);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, cameraPermission)) {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                    customAlertDialog.setTitle(getString(R.string.camera_titulo));
                    customAlertDialog.setMessage(getString(R.string.camera_mensagem));
                    customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    customAlertDialog.show();
                }

                // The floating menu is collapsed in every branch, whether or not the camera was
                // started.
                fmShow.collapseImmediately();
            }


        });

        // Runs on every onCreateView, so the notice shows each time the view is rebuilt.
        showAlertDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home collapses an expanded floating menu first and leaves the fragment only on a second
        // press.
        if (item.getItemId() == android.R.id.home) {
            if (fmShow.isExpanded()) {
                fmShow.collapse();
            } else {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        } else if (item.getItemId() == 1) {
            lvChequesSalvos.invalidateViews();
        } else if (item.getItemId() == 2) {
            // Counts flagged positions only within the current list size, e.g. with three cheques
            // and positions 0 and 2 flagged the count is 2 and the plural message is chosen.
            int qtdeCheques = 0;
            for (int i = 0; i < chequesSalvos.size(); i++) {
                if (selected.get(i))
                    qtdeCheques++;
            }
            if (qtdeCheques > 0) {
                Analytics.trackScreen("Deposito_Em_Cheque", "Alerta_Deposito_Lista");
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                customAlertDialog.setTitle(getString(R.string.dialog_tit_aviso));
                if (qtdeCheques > 1)
                    customAlertDialog.setMessage(getString(R.string.dialog_excluir_lista_cheques));
                else
                    customAlertDialog.setMessage(getString(R.string.dialog_excluir_cheque));
                customAlertDialog.setNegativeButton(getString(R.string.dialog_nao), null);
                // Confirming removes all flagged cheques through
                // ExcluirListaChequeOnClickListener; the negative button has no listener and just
                // closes the dialog.
                customAlertDialog.setPositiveButton(getString(R.string.dialog_sim), new ExcluirListaChequeOnClickListener());
                customAlertDialog.show();
            }

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void showList() {
        // A fresh adapter is set on each call, so the rows always reflect the current
        // chequesSalvos, even after onResume replaced the list object.
        lvChequesSalvos.setAdapter(new ChequeAdapter());

        // The title shows the count, e.g. "MEUS CHEQUES (3)"; with an empty list the empty-state
        // message replaces the list and a screen event is sent to Analytics.
        if (chequesSalvos.size() > 0) {
            tvTitle.setText("MEUS CHEQUES (" + chequesSalvos.size() + ")");
            tvMsgChequeVazio.setVisibility(View.GONE);
            lvChequesSalvos.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("MEUS CHEQUES");
            tvMsgChequeVazio.setVisibility(View.VISIBLE);
            lvChequesSalvos.setVisibility(View.GONE);
            Analytics.trackScreen("Deposito_Em_Cheque", "Sem_Cheque_Salvo");
        }
    }

    private void editCheque(int position) {
        Intent intent = new Intent(activity, SalvaChequeActivity.class);
        Bundle b = new Bundle();
        // The cheque travels serialized under "Cheques"; ChequeNovo false separates this edit from
        // the capture flow in onActivityResult, which sends true.
        b.putSerializable("Cheques", chequesSalvos.get(position));
        b.putBoolean("ChequeNovo", false);
        b.putBoolean("ModoEnvio", false);
        intent.putExtras(b);
        startActivityForResult(intent, 0);
    }

    private void excluirCheque(int position) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setTitle(getString(R.string.dialog_tit_aviso));
        customAlertDialog.setMessage(getString(R.string.dialog_excluir_cheque));
        customAlertDialog.setNegativeButton(getString(R.string.dialog_nao), null);
        // The position is fixed when the dialog is built and used unchanged when the user
        // confirms.
        customAlertDialog.setPositiveButton(getString(R.string.dialog_sim), new ExcluirChequeOnClickListener(position));
        customAlertDialog.show();
    }

    private void mvHistorico(int position) {
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setTitle(getString(R.string.dialog_tit_aviso));
        customAlertDialog.setMessage(getString(R.string.dialog_mover_cheque_para_historico));
        customAlertDialog.setNegativeButton(getString(R.string.dialog_nao), null);
        // Like excluirCheque, the move happens only after the user confirms, through a listener
        // that holds the position.
        customAlertDialog.setPositiveButton(getString(R.string.dialog_sim), new MoverHistoricoChequeOnClickListener(position));
        customAlertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RETURN_HOME leaves this fragment for any request code, even though it is not RESULT_OK.
        if (resultCode == Constantes.RETURN_HOME) {
            activity.getSupportFragmentManager().popBackStackImmediate();
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    if (resultCode == Activity.RESULT_OK) {
                        // Records that the user has used cheque deposit before the captured cheque
                        // is passed on.
                        SharedPreferencesUtil.saveUserHasUsedChequeDeposit(getActivity());
                        // The camera screen must put a serializable ChequeVO under "Cheque"; the
                        // save screen then receives it as a new cheque under request code 6.
                        ChequeVO cheque = (ChequeVO) data.getExtras().get("Cheque");
                        Intent intent = new Intent(activity, SalvaChequeActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("Cheques", cheque);
                        b.putBoolean("ChequeNovo", true);
                        b.putBoolean("ModoEnvio", false);
                        intent.putExtras(b);
                        startActivityForResult(intent, 6);
                        // Returning here keeps the camera branch from falling through into case 6
                        // while the save screen is opening.
                        return;
                    }
                case 6:
                    // Request code 6 only asks the list to redraw; the actual reload happens in
                    // onResume.
                    if (lvChequesSalvos != null) {
                        lvChequesSalvos.invalidate();
                    }
                    break;
            }
        } else {
            // Canceled and other results go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Draws one row per cheque from chequesSalvos and also listens to its rows' popup menus; the
     * position field holds the row whose popup opened last, and every menu action uses it.
     */
    class ChequeAdapter extends ArrayAdapter<ChequeVO> implements PopupMenu.OnMenuItemClickListener {
        private int position;
        LayoutInflater inflater = activity.getLayoutInflater();

        ChequeAdapter() {
            super(activity, R.layout.deposito_cheque_home_row, chequesSalvos);
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {

            // Rows are reused when the list passes one in, so every field below is set again for
            // each position.
            if (row == null) {
                row = inflater.inflate(R.layout.deposito_cheque_home_row, parent, false);
            }

            TextView descricao = row.findViewById(R.id.Descricao);
            TextView banco = row.findViewById(R.id.Banco);
            TextView agencia = row.findViewById(R.id.Agencia);
            TextView conta = row.findViewById(R.id.Conta);
            TextView valor = row.findViewById(R.id.Valor);
            TextView dtStatus = row.findViewById(R.id.dt_status);

            ImageView img = row.findViewById(R.id.iconeCheque);

            LinearLayout buttonMore = row.findViewById(R.id.button_more);

            final LinearLayout llRow = row.findViewById(R.id.Row);

            descricao.setText(chequesSalvos.get(position).getDescricao());
            banco.setText(chequesSalvos.get(position).getCmc7Usuario().getBanco());
            agencia.setText(chequesSalvos.get(position).getCmc7Usuario().getAgencia());
            String account = new CMC7Conta(chequesSalvos.get(position).getCmc7Usuario()).valorReal();
            // The last character of the account is split off behind a hyphen, e.g. "123456"
            // becomes "12345-6".
            conta.setText(account.substring(0, account.length() - 1) + "-" + account.substring(account.length() - 1));
            valor.setText(chequesSalvos.get(position).getValor().valorEmReais());
            // The formatted capture date is cut into characters 0 to 9 and 10 to 15, joined with "
            // - ", so the Constantes.sdf pattern must produce at least 16 characters.
            dtStatus.setText(getString(R.string.capturado_em) + "\n" +
                    Constantes.sdf.format(chequesSalvos.get(position).getDataCaptura()).substring(0, 10) +
                    " - " + Constantes.sdf.format(chequesSalvos.get(position).getDataCaptura()).substring(10, 16));

            // A row redrawn for the same cheque recycles its previous bitmap before a new one is
            // decoded, so the map holds at most one bitmap per cheque id.
            if (bitmaps.containsKey(chequesSalvos.get(position).getId())) {
                Bitmap bitmap = bitmaps.remove(chequesSalvos.get(position).getId());
                bitmap.recycle();
            }

            // Gives accessibility services one spoken description built from the texts just set on
            // the row.
            llRow.setContentDescription(descricao.getText().toString() + " Banco " +  banco.getText().toString() + " Agência " +  agencia.getText().toString() +  " Conta " +
                    conta.getText().toString() + " Valor " + valor.getText().toString() + " " + dtStatus.getText().toString());

            byte[] imgBytes = chequesSalvos.get(position).getBytesImagemPreview();
            // A new bitmap is decoded from the stored preview bytes on each draw and put in
            // bitmaps so it can be recycled later.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            img.setImageBitmap(bitmap);
            bitmaps.put(chequesSalvos.get(position).getId(), bitmap);

            buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final, so each row's button opens the popup for its own index.
                    showPopup(v, position);
                }
            });

            return row;
        }


        private void showPopup(final View view, int position) {

            // Stored for onMenuItemClick, which has no other way to know which row the menu
            // belongs to.
            this.position = position;
            // The anchor stays highlighted while the popup is open; the dismiss listener clears
            // it.
            view.setSelected(true);
            final PopupMenu popup = new PopupMenu(activity, view);
            final MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_deposito_home, popup.getMenu());

            // Recolours the first two menu items by wrapping their titles in colour spans, which
            // needs the menu resource to define at least two items.
            MenuItem itemEdit = popup.getMenu().getItem(0);
            SpannableString spannableEdit = new SpannableString(itemEdit.getTitle());
            spannableEdit.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.menu_button)), 0, spannableEdit.length(), 0);
            itemEdit.setTitle(spannableEdit);

            MenuItem itemDelete = popup.getMenu().getItem(1);
            SpannableString spannableDelete = new SpannableString(itemDelete.getTitle());
            spannableDelete.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.title)), 0, spannableDelete.length(), 0);
            itemDelete.setTitle(spannableDelete);

            popup.setOnMenuItemClickListener(this);

            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    view.setSelected(false);
                }
            });

            popup.show();
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            boolean result = true;

            // Returns true for the edit, delete and move actions; home and unknown ids return
            // false.
            if (menuItem.getItemId() == android.R.id.home) {
                if (fmShow.isExpanded()) {
                    fmShow.collapse();
                } else {
                    activity.getSupportFragmentManager().popBackStackImmediate();
                }
                result = false;
            } else if (menuItem.getItemId() == R.id.rename) {
                editCheque(position);
            } else if (menuItem.getItemId() == R.id.delete) {
                excluirCheque(position);
            } else if (menuItem.getItemId() == R.id.mover_historico) {
                // Each action works on the stored position, opening a confirm dialog or the save
                // screen.
                mvHistorico(position);
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public boolean onBack() {
        // An expanded menu takes the back press by collapsing and returning false; otherwise the
        // base class decides.
        if (fmShow.isExpanded()) {
            fmShow.collapse();
            return false;
        } else
            return super.onBack();
    }

    @Override
    public Screen getCode() {
        return Screen.DEPOSIT_CHECK;
    }

    private class ExcluirChequeOnClickListener implements DialogInterface.OnClickListener {

        int position;

        public ExcluirChequeOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removes the cheque from storage first, then from the list at the same index, while
            // the list still holds it.
            dataSource.deleteCheque(chequesSalvos.get(position));
            chequesSalvos.remove(position);
            selected.delete(position);
            ((ArrayAdapter) lvChequesSalvos.getAdapter()).notifyDataSetChanged();

            // showList refreshes the title and the empty-state view and sets a new adapter after
            // the removal.
            showList();

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            customAlertDialog.setMessage("Cheque excluído");
            customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            customAlertDialog.show();
        }
    }

    private class MoverHistoricoChequeOnClickListener implements DialogInterface.OnClickListener {
        int position;

        public MoverHistoricoChequeOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Moves the cheque by its CMC7 text with a null second argument, then drops it from
            // the in-memory list so the row goes away without a reload.
            dataSource.moverParaHistorico(chequesSalvos.get(position).getCmc7Usuario().toString(), null);
            chequesSalvos.remove(position);
            ((ArrayAdapter) lvChequesSalvos.getAdapter()).notifyDataSetChanged();
            showList();
        }
    }

    private class ExcluirListaChequeOnClickListener implements  DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // selected keeps the original positions, so offset the index by the number already removed
            int cont = 0;
            // Example: with A, B, C, D and positions 1 and 2 flagged, B is removed at i=1 (cont
            // 1), then C, now at i=1, matches key 2 (cont 2), then D at i=1 checks key 3 and is
            // kept, leaving A, D; i advances only when nothing is removed.
            for(int i = 0;i < chequesSalvos.size();) {
                if(selected.get(i + cont)) {
                    dataSource.deleteCheque(chequesSalvos.get(i));
                    chequesSalvos.remove(i);
                    selected.delete(i + cont);
                    cont++;
                } else
                    i++;
            }
            ((ArrayAdapter)lvChequesSalvos.getAdapter()).notifyDataSetChanged();
            showList();
        }
    }

    private void showAlertDialog() {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);

        // The notice has its own layout with a text label and a "do not show" checkbox.
        final View v = View.inflate(activity, R.layout.deposito_cheque_aviso, null);

        TextView tvAviso = (TextView) v.findViewById(R.id.labelAviso);
        final CheckBox checkDoNotShow = (CheckBox) v.findViewById(R.id.checkDoNotShow);
        checkDoNotShow.setVisibility(View.GONE);

        Analytics.trackScreen("Deposito_Em_Cheque", "Aviso_Cheque_Nominal");

        // The notice text is a string resource rendered as HTML.
        tvAviso.setText(Html.fromHtml(getResources().getString(R.string.aviso_texto)));

        customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customAlertDialog.dismiss();
                // The preference is written with commit, synchronously, and only when the box is
                // checked.
                if (checkDoNotShow.isChecked()) {
                    activity.getSharedPreferences(AVISO_CHEQUE, activity.MODE_PRIVATE).edit().putBoolean(AVISO_CHEQUE, true).commit();
                }
            }
        });
        // Not cancelable, so the user must press OK to close it.
        customAlertDialog.setCancelable(false);
        customAlertDialog.setView(v);
        customAlertDialog.show();
    }
}

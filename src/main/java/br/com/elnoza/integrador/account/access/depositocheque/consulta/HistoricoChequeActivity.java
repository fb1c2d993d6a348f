/*
 * Lists the cheques returned by dataSource.getChequesEnviados, showing a preview, the bank
 * details, the amount, and either a send or a capture timestamp. Cheques can be deleted one at a
 * time from a row's popup menu, or several at once in an edit mode switched by menu item 1 and
 * confirmed by menu item 2. onResume reloads the list, clears the selection and builds a new
 * adapter backed by that same list, so removing items from cheques and calling
 * notifyDataSetChanged updates the rows. The selection is a SparseBooleanArray keyed by list
 * position, so each delete path either remaps its keys or offsets its reads. Every delete then
 * refreshes the title count and the empty-list message.
 */
package br.com.elnoza.integrador.account.access.depositocheque.consulta;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.depositocheque.Constantes;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.cmc7.CMC7Conta;

import java.util.HashMap;
import java.util.List;

public class HistoricoChequeActivity extends ActivityBase {

	private TextView title_listview_histcheques;
	private TextView tvMsgChequeVazio;
	private ListView lvcheques;
	private List<ChequeVO> cheques;
	private DepositoChequeDataSource dataSource = new DepositoChequeDataSource(
			this);
	/**
	 * Only read in onPause, where each bitmap held here is recycled once the activity is
	 * finishing.
	 */
	private HashMap<Long, Bitmap> bitmaps = new HashMap<Long, Bitmap>();
	/**
	 * Edit mode: while true, tapping a row toggles it in selected; outside edit mode row taps do
	 * nothing.
	 */
	private boolean edicao = false;
	/**
	 * Maps list positions to selected flags; positions never tapped read as false.
	 */
	SparseBooleanArray selected = new SparseBooleanArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposito_cheque_historico_cheque);

		// Loading Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		this.setTitle(R.string.titulo_cheques);
		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideKeyboard(HistoricoChequeActivity.this);
				// Get previous Activity from the backstack (if exist)
				HistoricoChequeActivity.this.onBackPressed();
			}
		});

		getObjects();
		setObjects();

		Analytics.trackScreen("Deposito_Em_Cheque", "Historico_Cheque");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume keeps the list current after returning from other screens;
		// selection is cleared because the old positions may no longer match the new list.
		cheques = dataSource.getChequesEnviados();
		selected.clear();
		lvcheques.setAdapter(new HistoricoChequeAdapter());
		setTitleView();
		setHistoricoMsg();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Recycling only when finishing leaves the bitmaps usable if the activity is merely paused
		// and later resumed.
		if (isFinishing()) {
			for (Bitmap bitmap : bitmaps.values()) {
				bitmap.recycle();
			}
		}
	}

	private void getObjects() {
		lvcheques = (ListView) findViewById(R.id.lista_cheques);
		title_listview_histcheques = (TextView) findViewById(R.id.title_listview_histcheques);
		tvMsgChequeVazio = (TextView) findViewById(R.id.tvMsgChequeVazio);
	}

	private void setObjects() {
		lvcheques.setOnItemClickListener(OnItemClickSelecionarCheque());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean valorRetorno = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == 1) {
			// Rebuilds the options menu for the new mode and redraws every row.
			edicao = !edicao;
			super.invalidateOptionsMenu();
			lvcheques.invalidateViews();
		} else if (item.getItemId() == 2) {
			int qtdSelecionados = 0;
			// Only keys below the current list size are counted; the count chooses between the
			// single and multiple confirmation texts, and no dialog appears when it is zero.
			for (int i = 0; i < cheques.size(); i++) {
				if (selected.get(i)) {
					qtdSelecionados++;
				}
			}
			if (qtdSelecionados > 0) {
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
				customAlertDialog.setTitle(getString(R.string.dialog_tit_aviso));
				if (qtdSelecionados > 1) {
					customAlertDialog.setMessage(getString(R.string.dialog_excluir_lista_cheques));
				} else {
					customAlertDialog.setMessage(getString(R.string.dialog_excluir_cheque));
				}
				customAlertDialog.setNegativeButton(getString(R.string.dialog_nao), null);
				customAlertDialog.setPositiveButton(getString(R.string.dialog_sim), new ExcluirListaChequeOnClickListener());
				customAlertDialog.show();
			}
		} else {
			valorRetorno = super.onOptionsItemSelected(item);
		}
		return valorRetorno;
	}

	private AdapterView.OnItemClickListener OnItemClickSelecionarCheque() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posicao,
					long id) {
				if (edicao) {
					if (selected.get(posicao)) {
						selected.put(posicao, false);
					} else {
						selected.put(posicao, true);
					}
					lvcheques.invalidateViews();
				}
			}
		};
	}

	private class ExcluirListaChequeOnClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// as chaves de "selected" sao as posicoes originais; "del" compensa os itens ja removidos
			int del = 0;
			int i = 0;
			// With cheques A,B,C,D and positions 1 and 2 selected: i=1 deletes B (del=1), i stays
			// 1 and reads key 2 so C goes too (del=2), then key 3 (D) is false and the loop ends
			// with A,D.
			while (i < cheques.size()) {
				if (selected.get(i + del)) {
					dataSource.deleteCheque(cheques.get(i));
					cheques.remove(i);
					selected.delete(i + del);
					del++;
					// i is not advanced because the next item has shifted down into slot i.
					continue;
				}
				i++;
			}
			((ArrayAdapter) lvcheques.getAdapter())
					.notifyDataSetChanged();
			setTitleView();
			setHistoricoMsg();
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(
					HistoricoChequeActivity.this);
			customAlertDialog.setMessage("Cheque excluído");
			customAlertDialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			customAlertDialog.show();
		}
	}

	private void excluirCheque(final int position) {
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
		customAlertDialog.setTitle(getString(R.string.dialog_tit_aviso));
		customAlertDialog.setMessage(getString(R.string.dialog_excluir_cheque));
		customAlertDialog.setNegativeButton(getString(R.string.dialog_nao), null);
		customAlertDialog.setPositiveButton(getString(R.string.dialog_sim),
				new ExcluirChequeOnClickListener(position));
		customAlertDialog.show();
	}

	private class ExcluirChequeOnClickListener implements
			DialogInterface.OnClickListener {
		/**
		 * The position is fixed when the dialog is built; the deletion runs on whatever cheque is
		 * at that index when Yes is tapped.
		 */
		int position;

		public ExcluirChequeOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dataSource.deleteCheque(cheques.get(position));
			cheques.remove(position);
			SparseBooleanArray ajustado = new SparseBooleanArray();
			// Keys below the deleted position stay, keys above move down one, and its own key is
			// dropped: selection {0,3,5} with position 3 deleted becomes {0,4}.
			for (int k = 0; k < selected.size(); k++) {
				int chave = selected.keyAt(k);
				if (chave < position) {
					ajustado.put(chave, selected.valueAt(k));
				} else if (chave > position) {
					ajustado.put(chave - 1, selected.valueAt(k));
				}
			}
			// A new array is built rather than editing selected while iterating over its keys.
			selected = ajustado;
			((ArrayAdapter) lvcheques.getAdapter())
					.notifyDataSetChanged();
			setTitleView();
			setHistoricoMsg();
		}
	}

	class HistoricoChequeAdapter extends ArrayAdapter<ChequeVO> implements PopupMenu.OnMenuItemClickListener {

		LayoutInflater inflater = getLayoutInflater();
		/**
		 * The row whose popup menu was opened last; onMenuItemClick deletes this row.
		 */
		private int position;

		HistoricoChequeAdapter() {
			super(HistoricoChequeActivity.this, R.layout.deposito_cheque_historico_cheque_row, cheques);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses the recycled row when the list offers one and inflates only when there is
			// none.
			if (row == null) {
				row = inflater.inflate(R.layout.deposito_cheque_historico_cheque_row, parent, false);
			}

			TextView descricao = (TextView) row.findViewById(R.id.Descricao);
			TextView banco = (TextView) row.findViewById(R.id.Banco);
			TextView agencia = (TextView) row.findViewById(R.id.Agencia);
			TextView conta = (TextView) row.findViewById(R.id.Conta);
			TextView valor = (TextView) row.findViewById(R.id.Valor);
			TextView dtStatus = (TextView) row.findViewById(R.id.dt_status);
			ImageView img = (ImageView) row.findViewById(R.id.iconeCheque);
			ImageView buttonMore = (ImageView) row.findViewById(R.id.button_more);

			descricao.setText(cheques.get(position).getDescricao());
			banco.setText(cheques.get(position).getCmc7Usuario().getBanco());
			agencia.setText(cheques.get(position).getCmc7Usuario().getAgencia());
			String account = new CMC7Conta(cheques.get(position).getCmc7Usuario()).valorReal();
			// Puts a hyphen before the last digit, e.g. "123456" shows as "12345-6"; valorReal
			// must return at least one character.
			conta.setText(account.substring(0, (account.length() - 1)) + "-" + account.substring((account.length() - 1)));
			valor.setText(cheques.get(position).getValor().valorEmReais());

			// A sent cheque shows its send date, any other its capture date. The substrings expect
			// the formatted text to be at least 16 characters long.
			if (cheques.get(position).getDataEnvio() != null) {
				dtStatus.setText(
						getString(R.string.transmitido_em) + "\n" +
								Constantes.sdfAlias.format(cheques.get(position).getDataEnvio()).substring(0, 10) +
								" às" + Constantes.sdf.format(cheques.get(position).getDataEnvio()).substring(10, 16));
			} else {
				dtStatus.setText(
						getString(R.string.capturado_em) + "\n" +
								Constantes.sdfAlias.format(cheques.get(position).getDataCaptura()).substring(0, 10) +
								" às" + Constantes.sdf.format(cheques.get(position).getDataCaptura()).substring(10, 16));
			}

			byte[] imgBytes = cheques.get(position).getBytesImagemPreview();
			// Decodes a new preview bitmap from the stored bytes each time a row is bound.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
			img.setImageBitmap(bitmap);

			buttonMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// position is the final getView parameter, so each row's button opens the menu
					// for its own index.
					showPopup(view, position);
				}
			});
			return (row);
		}

		private void showPopup(final View view, int position) {
			this.position = position;
			// Keeps the button highlighted while the menu is open; the dismiss listener clears it.
			view.setSelected(true);
			PopupMenu popup = new PopupMenu(getContext(), view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.menu_deposito_historico, popup.getMenu());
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
			boolean valor = false;
			// Only the delete item is handled; it opens the single-cheque confirmation, and false
			// is returned for any other item.
			if (menuItem.getItemId() == R.id.delete) {
				excluirCheque(position);
				valor = true;
			}
			return valor;
		}
	}

	private void setTitleView() {
		// The null check covers calls before onResume has loaded the list; with three cheques the
		// title ends in "(3)".
		if (cheques != null && cheques.size() != 0) {
			title_listview_histcheques.setText(getString(R.string.historico_de_cheques) + "(" + cheques.size() + ")");
		} else {
			title_listview_histcheques.setText(getString(R.string.historico_de_cheques));
		}
	}

	private void setHistoricoMsg() {
		// Needs cheques already loaded; it swaps the list for the empty message when nothing is
		// left.
		if (cheques.size() > 0) {
			tvMsgChequeVazio.setVisibility(View.GONE);
			lvcheques.setVisibility(View.VISIBLE);
		} else {
			tvMsgChequeVazio.setVisibility(View.VISIBLE);
			lvcheques.setVisibility(View.GONE);
		}
	}
}

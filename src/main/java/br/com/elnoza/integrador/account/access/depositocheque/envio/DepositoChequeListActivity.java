/*
 * Shows the unsent cheques from the local store as a list of rows and lets the user toggle each
 * row by tapping it. The send button returns the ticked cheques to the calling activity as an
 * extra with RESULT_OK. Selection lives in a boolean array kept parallel to the cheque list, and
 * both are rebuilt in onResume. Preview bitmaps are cached by cheque id, replaced whenever a row
 * is redrawn and recycled when the activity finishes.
 */
package br.com.elnoza.integrador.account.access.depositocheque.envio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.TransactionActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.cmc7.CMC7Conta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DepositoChequeListActivity extends ActivityBase {

	private DepositoChequeDataSource dataSource;
	
	private TextView tvTitle;
	private LinearLayout llMenu;
	private ImageView ivAction;
	private LinearLayout btEnviarCheques;
	private TextView title_listview_cheques;
	private ListView viewListaCheques;

	/**
	 * Holds at most one bitmap per cheque id; entries are recycled in getView and in onPause.
	 */
	private HashMap<Long, Bitmap> bitmaps = new HashMap<Long, Bitmap>();

	private List<ChequeVO> cheques;
	/**
	 * Uses the same indices as cheques, so position i in the list and in this array refer to the
	 * same cheque.
	 */
	private boolean chequesSelecionados[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposito_cheque_list);

		dataSource = new DepositoChequeDataSource(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				setTitle(R.string.title_deposito_cheque);
			}

			// Tapping anywhere on the toolbar hides the keyboard and goes back.
			toolbar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Util.hideKeyboard(DepositoChequeListActivity.this);
					onBackPressed();
				}
			});

		// getObjects must run first, because setObjects attaches listeners to the views it finds.
		getObjects();
		setObjects();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including up, finishes the activity without setting a result.
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The list and the selection are rebuilt on every resume, so earlier ticks are cleared;
		// the title shows the count followed by ")".
		cheques = dataSource.getChequesNaoEnviados();
		this.title_listview_cheques.setText(getString(R.string.depositar_cheques)+this.cheques.size()+")");
		chequesSelecionados = new boolean[cheques.size()];
		for (int i = 0; i < chequesSelecionados.length; i++)
			chequesSelecionados[i] = false;

		SelecionaChequeAdapter adapter = new SelecionaChequeAdapter();
		viewListaCheques.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs only when the activity is finishing; on a plain pause the rows may still show the
		// cached bitmaps.
		if (isFinishing()) {
			TransactionActivity.titleFragment = "DEPOSIT_CHECK";
			Iterator<Bitmap> it = bitmaps.values().iterator();
			while (it.hasNext()) {
				Bitmap bitmap = it.next();
				bitmap.recycle();
			}
		}
	}

	private void getObjects() {
		btEnviarCheques = (LinearLayout) findViewById(R.id.view_enviar_cheque);
		viewListaCheques = (ListView) findViewById(R.id.lista_cheques);
		this.title_listview_cheques = (TextView) findViewById(R.id.title_listview_cheques);
	}

	private void setObjects() {
		btEnviarCheques.setOnClickListener(onClickEnviarCheques());
		viewListaCheques.setOnItemClickListener(onItemClickSelecionarCheque());
	}

	private View.OnClickListener onClickEnviarCheques() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// An empty cheque list shows the same validation dialog as an empty selection.
				if (chequesSelecionados.length > 0) {
					ArrayList<ChequeVO> listaChequesSelecionados = new ArrayList<ChequeVO>();
					for (int i = 0; i < chequesSelecionados.length; i++) {
						if (chequesSelecionados[i] == true) {
							listaChequesSelecionados.add(cheques.get(i));
						}
					}
					if (listaChequesSelecionados.isEmpty()) {
						Util.showDialogCustom(DepositoChequeListActivity.this, null,
								getString(R.string.depositar_cheques_validacao_cheque_selecionado));
						return;
					}

					// Keeps the list order: with three cheques and the first and third ticked, the
					// extra holds those two in that order.
					Bundle b = new Bundle();
					b.putSerializable("ChequesSelecionados",
							listaChequesSelecionados);

					Intent intent = new Intent();
					intent.putExtras(b);
					setResult(RESULT_OK, intent);

					finish();
				} else {
					Util.showDialogCustom(DepositoChequeListActivity.this, null,
							getString(R.string.depositar_cheques_validacao_cheque_selecionado));
				}
			}
		};
	}

	private AdapterView.OnItemClickListener onItemClickSelecionarCheque() {
		return new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The array, not the checkbox, holds the selection; invalidateViews redraws the
				// rows so each checkbox shows it.
				chequesSelecionados[position] = !chequesSelecionados[position];
				viewListaCheques.invalidateViews();
			}
		};
	}

	class SelecionaChequeAdapter extends ArrayAdapter<ChequeVO> {
		LayoutInflater inflater = getLayoutInflater();

		SelecionaChequeAdapter() {
			super(DepositoChequeListActivity.this,
					R.layout.deposito_cheque_list_row, cheques);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				row = inflater.inflate(R.layout.deposito_cheque_list_row,
						parent, false);
			}

			CheckBox cb = (CheckBox) row.findViewById(R.id.check_box_sel);
			TextView descricao = (TextView) row.findViewById(R.id.Descricao);
			TextView banco = (TextView) row.findViewById(R.id.Banco);
			TextView agencia = (TextView) row.findViewById(R.id.Agencia);
			TextView conta = (TextView) row.findViewById(R.id.Conta);
			TextView valor = (TextView) row.findViewById(R.id.Valor);
			ImageView img = (ImageView) row.findViewById(R.id.iconeCheque);

			// The checkbox is set from the array every time, because a recycled convertView still
			// carries the tick of its previous row.
			if (chequesSelecionados[position] == true) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}

			descricao.setText(cheques.get(position).getDescricao());
			banco.setText(cheques.get(position).getCmc7Usuario().getBanco());
			agencia.setText(cheques.get(position).getCmc7Usuario().getAgencia());
			// The account column is taken from CMC7Conta.valorReal, not read directly from the
			// cheque.
			conta.setText(new CMC7Conta(cheques.get(position).getCmc7Usuario()).valorReal());
			valor.setText(cheques.get(position).getValor().valorEmReais());

			// Libera o bitmap anterior do mesmo cheque antes de decodificar outro
			if (bitmaps.containsKey(cheques.get(position).getId()))
				bitmaps.remove(cheques.get(position).getId()).recycle();

			// The preview is decoded again on each getView, and the new bitmap replaces the cached
			// one for that cheque.
			byte[] imgBytes = cheques.get(position).getBytesImagemPreview();
			Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0,
					imgBytes.length);
			img.setImageBitmap(bitmap);
			bitmaps.put(cheques.get(position).getId(), bitmap);

			return (row);
		}
	}

}

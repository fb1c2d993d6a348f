/*
 * Shows a captured or edited cheque so the user can confirm it, reading the cheque, a new-cheque
 * flag and a send-mode flag from the intent extras. onCreate binds the views first and then fills
 * them from the cheque's CMC7 line and from the front and back images held in the data source. The
 * value field is reformatted on each keystroke through ChequeValor. Saving validates the value and
 * the description, then creates or updates the cheque and returns it to the caller. When the
 * activity finishes, onPause deletes a new cheque that was never saved and recycles both bitmaps.
 */
package br.com.elnoza.integrador.account.access.depositocheque.captura;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.depositocheque.consulta.FotoChequePopupActivity;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeVO;
import br.com.elnoza.integrador.account.access.depositocheque.dados.ChequeValor;
import br.com.elnoza.integrador.account.access.depositocheque.dados.DepositoChequeDataSource;
import br.com.elnoza.integrador.account.access.depositocheque.util.Memoria;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.cmc7.CMC7;
import br.com.quatelio.cmc7.CMC7Conta;

import java.util.ArrayList;

public class SalvaChequeActivity extends ActionBarActivity {

	/**
	 * Built at field initialisation with this activity as its context; used here to load images
	 * and to create, update, delete or move cheques.
	 */
	private DepositoChequeDataSource dataSource = new DepositoChequeDataSource(this);

	private LinearLayout llSalvaCheque;

	private TextView tituloTv;
	private TextView  numBancoTv;
	private TextView  numAgenciaTv;
	private TextView  numContaTv;
	private TextView  numChequeTv;
	private TextView  numCompensacaoTv;
	private TextView  numTipificacaoTv;
	private ImageView imgFrenteView;
	private ImageView imgVersoView;
	private EditText  fieldValor;
	private EditText  fieldDescricao;
	private ChequeVO cheque;
	private Bitmap imgFrenteBmp;
	private Bitmap imgVersoBmp;
	/**
	 * Starts as NAO_SALVO and is set to SALVO only by the save listener; onPause reads it to
	 * decide whether a new cheque is discarded.
	 */
	private EstadoSalvamento estadoSalvamento = EstadoSalvamento.NAO_SALVO;
	/**
	 * True makes save call createCheque and lets onPause delete an unsaved cheque; false makes
	 * save call updateCheque and prefills the description, the title and the value.
	 */
	private boolean chequeNovo = false;
	/**
	 * Read only when the save button's label is chosen.
	 */
	private boolean modoEnvio = false;

	private enum EstadoSalvamento {
		NAO_SALVO,
		SALVO
	}

	private TextView tvTitle;
	private ImageButton  btExcluirCheque;
	private ImageButton  btMoverParaHistoricoSep;
	private LinearLayout llMenu;
	private ImageButton  btMoverParaHistorico;
	/**
	 * A RelativeLayout used as the save button; its label is the child view tvButton, looked up
	 * inside it.
	 */
	private RelativeLayout btSalvarCheque;
	private TextView btSalvarChequeTxt;
    private ImageView ivAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deposito_cheque_salva_cheque);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_deposito_cheque);
		}

		// Atribui as variaveis de instancia aos objetos da interface gráfica
		getObjetosInterface();

		// Recupera o objeto chequeVO atual a partir dos parâmetros dados
		cheque = (ChequeVO) getIntent().getExtras().get("Cheques");

		// Recupera o valor se o cheque é novo (veio da captura) ou se é um cheque que está sendo editado
		chequeNovo = (boolean) getIntent().getExtras().get("ChequeNovo");

		// Recupera o valor do modo de envio
		modoEnvio = (boolean) getIntent().getExtras().get("ModoEnvio");

		// Preenche os objetos da interface com os valores provenientes do cheque atual
		setObjetosInterface();

        // Recorded once each time the activity is created.
        Analytics.trackScreen("Deposito_Em_Cheque", "Salvar_Cadastrar_Cheque");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Se a atividade está sendo finalizada
		if (isFinishing()) {
			// Cheque novo que não foi salvo
			if (chequeNovo && (estadoSalvamento != EstadoSalvamento.SALVO)) {
				// Apaga o cheque da fonte de dados
				dataSource.deleteCheque(cheque);
			}
			// The views are hidden before their bitmaps are recycled, so they no longer draw pixel
			// data that has been freed.
			imgFrenteView.setVisibility(View.GONE);
			imgVersoView.setVisibility(View.GONE);
			imgFrenteBmp.recycle();
			imgVersoBmp.recycle();
		}
	}

	/**
	 * Must run before setObjetosInterface, which writes into every view bound here.
	 */
	private void getObjetosInterface() {
		llSalvaCheque    = (LinearLayout) findViewById(R.id.ll_salva_cheque);
		tituloTv         = (TextView)   findViewById(R.id.titulo);

		numBancoTv       = (TextView)   findViewById(R.id.num_banco);
		numAgenciaTv     = (TextView)   findViewById(R.id.num_agencia);
		numContaTv       = (TextView)   findViewById(R.id.num_conta);
		numChequeTv      = (TextView)   findViewById(R.id.num_cheque);
		numCompensacaoTv = (TextView)   findViewById(R.id.num_compensacao);
		numTipificacaoTv = (TextView)   findViewById(R.id.num_tipificacao);

		imgFrenteView    = (ImageView)  findViewById(R.id.img_frente);
		imgVersoView     = (ImageView)  findViewById(R.id.img_verso);

		fieldValor       = (EditText)   findViewById(R.id.field_valor);
		fieldDescricao   = (EditText)   findViewById(R.id.field_descricao);

		btSalvarCheque = (RelativeLayout) findViewById(R.id.bt_salvar_cheque);
		btSalvarChequeTxt = (TextView) btSalvarCheque.findViewById(R.id.tvButton);

	}

	private void setObjetosInterface() {

		// Preenche os objetos TextView com os valores da descrição do cheque
		CMC7 cmc7 = new CMC7(cheque.getCmc7Usuario().toString());
		// Built from the parsed CMC7 and supplies the account number shown via valorReal, rather
		// than a raw field of cmc7.
		CMC7Conta cmc7Conta = new CMC7Conta(cmc7);

        // Logs the cheque's full CMC7 line.
        Log.i("MobilePJ", "SalvaChequeActivity setObjetosInterface cmc7:" + cheque.getCmc7Usuario().toString());

		numBancoTv.setText(cmc7.getBanco());
		numAgenciaTv.setText(cmc7.getAgencia());
		numContaTv.setText(cmc7Conta.valorReal());
		numChequeTv.setText(cmc7.getCheque());
		numCompensacaoTv.setText(cmc7.getCompensacao());
		numTipificacaoTv.setText(cmc7.getTipificacao());

		// An edited cheque already has a description, so it is restored and the title switches to
		// the edit text.
		if(!chequeNovo) {
			// Coloca na caixa de texto da descrição o texto do cheque atual
			fieldDescricao.setText(cheque.getDescricao());
			tituloTv.setText(R.string.titulo_editar_cheque);
		}

		// Preenche as imagens a partir dos dados da fonte de dados de cheques
		byte[] bytesFrente = dataSource.getImagem(cheque.getIdImagemFrente());
		byte[] bytesVerso = dataSource.getImagem(cheque.getIdImagemVerso());
		// Each image is decoded from the bytes stored under the cheque's image id and kept in a
		// field, so the popup and onPause can use it later.
		imgFrenteBmp = BitmapFactory.decodeByteArray(bytesFrente, 0, bytesFrente.length);
		imgVersoBmp = BitmapFactory.decodeByteArray(bytesVerso, 0, bytesVerso.length);
		imgFrenteView.setImageBitmap(imgFrenteBmp);
		imgVersoView.setImageBitmap(imgVersoBmp);

		// Criando o texto no botão
		if (modoEnvio) {
			btSalvarChequeTxt.setText(R.string.save);
		} else {
			btSalvarChequeTxt.setText(R.string.save);
		}

		// The listeners are attached only after both bitmaps exist, because the photo listeners
		// hand those fields to Memoria.
		btSalvarCheque.setOnClickListener(OnClickSalvar());

		imgFrenteView.setOnClickListener(OnClickFotoFrente());

		imgVersoView.setOnClickListener(OnClickFotoVerso());

		// Prepara o campo valor com a máscara de valores
		fieldValor.addTextChangedListener(
			new TextWatcher() {
				public void afterTextChanged(Editable s) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				// Any text is passed through ChequeValor and written back only if the formatted
				// string differs. setText fires this watcher again, but the second pass finds the
				// text already formatted and stops, so there is no endless loop. setSelection puts
				// the cursor back at the end.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String valorDigitado = s.toString();
					ChequeValor valor = new ChequeValor(valorDigitado);
					String valorFormatado = valor.toString();
					if (!valorFormatado.equals(valorDigitado)) {
						fieldValor.setText(valorFormatado);
						fieldValor.setSelection(valorFormatado.length());
					}
				}
			}
		);

		// The prefill runs after the watcher is attached, so it also goes through the mask. For
		// example, an integer part of 150 with 5 cents gives "150,05".
		if(!chequeNovo) {
			fieldValor.setText(String.format("%d,%02d", cheque.getValor().getValorInteiro(), cheque.getValor().getValorCentavos()));
		}

		// Gives the container the initial focus instead of either edit field.
		llSalvaCheque.requestFocus();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow hides the keyboard, pops the fragment back stack and finishes. Finishing
		// reaches onPause with isFinishing true, so an unsaved new cheque is deleted.
		if (item.getItemId() == android.R.id.home) {
			Util.hideKeyboard(this);
			getFragmentManager().popBackStack();
			finish();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Both bitmaps go into Memoria under "FotoFrente" and "FotoVerso" rather than into the intent;
	 * only EstadoFotoPopup sets which side the popup shows first.
	 */
	private View.OnClickListener OnClickFotoFrente() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(SalvaChequeActivity.this, getFotoChequePopupActivity());
				intent.putExtra("EstadoFotoPopup", FotoChequePopupActivity.EstadoExibicao.EXIBINDO_FRENTE);
				Memoria.put("FotoFrente", imgFrenteBmp);
				Memoria.put("FotoVerso", imgVersoBmp);
				startActivity(intent);
			}
		};
	}

	/**
	 * Differs from the front listener only in passing EXIBINDO_VERSO.
	 */
	private View.OnClickListener OnClickFotoVerso() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				intent = new Intent(SalvaChequeActivity.this, getFotoChequePopupActivity());
				intent.putExtra("EstadoFotoPopup", FotoChequePopupActivity.EstadoExibicao.EXIBINDO_VERSO);
				Memoria.put("FotoFrente", imgFrenteBmp);
				Memoria.put("FotoVerso", imgVersoBmp);
				startActivity(intent);
			}
		};
	}

	/**
	 * Checks run in order: value, then a blank description, then descricaoValida. The first
	 * failure shows a dialog and stops. setValor runs before the description checks, so a rejected
	 * description still leaves the new value on the cheque object.
	 */
	private View.OnClickListener OnClickSalvar() {
		return new View.OnClickListener() {
			public void onClick(View v) {

				String erro;

				ChequeValor chequeValor = ChequeFieldUtils.chequeValorFromString(fieldValor.getText().toString());
				if (chequeValor == null) {
					erro = getString(R.string.erro_valor);
					mostraErro(erro);
				}
				else {
					cheque.setValor(chequeValor);
					if (Strings.isNullOrWhite(fieldDescricao)) {
						erro = getString(R.string.erro_descricao);
						mostraErro(erro);
					}
					else {
						String descricao = fieldDescricao.getText().toString();
						if (!ChequeFieldUtils.descricaoValida(descricao)) {
							erro = getString(R.string.erro_descricao);
							mostraErro(erro);
						}
						else {
							cheque.setDescricao(descricao);
							if (chequeNovo) {
								dataSource.createCheque(cheque);
							}
							else {
								dataSource.updateCheque(cheque);
							}
							// Must be set before finish so that onPause does not delete the new
							// cheque it just stored.
							estadoSalvamento = EstadoSalvamento.SALVO;

							// Envia o cheque que acaba de ser salvo para a Activity que o chamou
							ArrayList<ChequeVO> listaChequesSelecionados = new ArrayList<ChequeVO>();
							listaChequesSelecionados.add(cheque);
							Bundle b = new Bundle();
							b.putSerializable("ChequesSelecionados", listaChequesSelecionados);
							Intent intent = new Intent();
							intent.putExtras(b);
							setResult(RESULT_OK, intent);
							// finish does not end this method, so the analytics call and hiding
							// the keyboard still run after it.
							finish();
							Analytics.trackScreen("Deposito_Em_Cheque", "Cheque_Salvo");
							Util.hideKeyboard(SalvaChequeActivity.this);

						}
					}
				}
			}
		};
	}

	/**
	 * The OK button has a null listener, so tapping it only dismisses the dialog and the screen
	 * stays open for correction.
	 */
	private void mostraErro(String msg) {
		CustomAlertDialog builder = new CustomAlertDialog(this);
		builder.setTitle(R.string.erro_title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_ok, null);
		builder.create().show();
	}

	/**
	 * Checks the description only with descricaoValida, without the blank check used by save. It
	 * then updates the cheque and moves it to history by its CMC7 string. RESULT_OK is returned
	 * without data.
	 */
	private class OnClickMoverParaHistoricoListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String descricao = fieldDescricao.getText().toString();
			if (!ChequeFieldUtils.descricaoValida(descricao)) {
				String erro = getString(R.string.erro_descricao);
				mostraErro(erro);
			}
			else {
				cheque.setDescricao(descricao);
				dataSource.updateCheque(cheque);
				dataSource.moverParaHistorico(cheque.getCmc7Usuario().toString(), null);
				setResult(RESULT_OK);
				finish();
				Analytics.trackScreen("Deposito_Em_Cheque", "Aviso_Deposito_Cheque_Historico");
			}
		}
	}

	/**
	 * Deletes the cheque whether or not it is new, and returns RESULT_OK with no data.
	 */
	private class OnClickExcluirListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dataSource.deleteCheque(cheque);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Both photo listeners build their intents from the class returned here.
	 */
	public Class getFotoChequePopupActivity() {
		return FotoChequePopupActivity.class;
	}

	/**
	 * The keyboard is hidden after the default back handling has begun finishing the activity.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		Util.hideKeyboard(this);
	}
}

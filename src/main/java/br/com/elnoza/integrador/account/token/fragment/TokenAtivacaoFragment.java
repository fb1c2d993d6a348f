package br.com.elnoza.integrador.account.token.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Strings;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.inicializador.InicializadorException;

import java.io.IOException;

/**
 * Fragment que gerencia a ativação do token
 */
public class TokenAtivacaoFragment extends FragmentBase<TokenActivity> {

	private View view;
	private LinearLayout llName;
	private Button btOkName;
	private LinearLayout llCodes;
	private EditText etNameToken;
	private LinearLayout llPin1;
	private EditText etToken1Pt1;
	private EditText etToken1Pt2;
	private Button btOkToken1;
	private LinearLayout llPin2;
	private EditText etToken2Pt1;
	private EditText etToken2Pt2;
	private Button btOkToken2;
	private TextView tvNameToken;
	private PopupHelper popupHelper;
	private ProgressDialog progressDialog;
	private GerenciadorConfig gerenciadorConfig;
	private Perfil perfil;

	/**
	 * The config may be null here; onCreateView and initToken then use
	 * GerenciadorConfig.current().
	 */
	public static FragmentBase newInstance(GerenciadorConfig gerenciadorConfig) {
		TokenAtivacaoFragment tokenAtivacaoFragment = new TokenAtivacaoFragment();
		tokenAtivacaoFragment.gerenciadorConfig = gerenciadorConfig;
		return  tokenAtivacaoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		popupHelper = new PopupHelper(activity);
		setTitle();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(activity, R.layout.fragment_token_ativacao, null);

		llName = (LinearLayout) view.findViewById(R.id.llName);
		etNameToken = (EditText) view.findViewById(R.id.etNameToken);
		btOkName = (Button) view.findViewById(R.id.btOkName);
		llCodes = (LinearLayout) view.findViewById(R.id.llCodes);
		llPin1 = (LinearLayout) view.findViewById(R.id.llPin1);
		etToken1Pt1 = (EditText) view.findViewById(R.id.etToken1Pt1);
		etToken1Pt2 = (EditText) view.findViewById(R.id.etToken1Pt2);
		btOkToken1 = (Button) view.findViewById(R.id.btOkToken1);
		llPin2 = (LinearLayout) view.findViewById(R.id.llPin2);
		etToken2Pt1 = (EditText) view.findViewById(R.id.etToken2Pt1);
		etToken2Pt2 = (EditText) view.findViewById(R.id.etToken2Pt2);
		btOkToken2 = (Button) view.findViewById(R.id.btOkToken2);
		tvNameToken = (TextView) view.findViewById(R.id.tvNameToken);

		if (gerenciadorConfig == null) {
			gerenciadorConfig = GerenciadorConfig.current();
		}
		// The name step is shown only when profiles already exist; otherwise both sections keep
		// the visibility the layout gives them.
		if(gerenciadorConfig.getPerfis().length > 0) {
			llName.setVisibility(View.VISIBLE);
			llCodes.setVisibility(View.GONE);

			etNameToken.requestFocus();
		}

		btOkName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is checked against every profile of GerenciadorConfig.current(),
				// case-insensitively, before any other check.
				boolean nomeEmUso = false;
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
				for(Perfil mPerfil : GerenciadorConfig.current().getPerfis()) {
					if(mPerfil.getNome().toUpperCase().equals(etNameToken.getText().toString().toUpperCase()))
						nomeEmUso = true;
				}

				if(nomeEmUso) {
					customAlertDialog.setMessage(R.string.renomear_emuso);
					customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					customAlertDialog.show();
				} else {
					// The validity code is computed here but used only once the blank check below
					// passes.
					short validateName = gerenciadorConfig.nomePerfilValido(etNameToken.getText().toString());

					//Testa se o nome não é nulo, vazio ou branco;
					String nomeChave = etNameToken.getText().toString().replace(" ", "");
					// Any one test is enough, so a name of spaces only, such as "  ", strips to ""
					// and gets the invalid-name message.
					if (Strings.isNullOrWhite(nomeChave) || nomeChave.isEmpty() || nomeChave.length() == 0) {
						customAlertDialog.setMessage(R.string.renomear_invalido);
						customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						customAlertDialog.show();
					} else {
						// A valid name creates the profile at once, before any code is entered,
						// then swaps to the code step with the name shown above it.
						if (validateName == GerenciadorConfig.NOME_PERFIL_VALIDO) {
							initToken(etNameToken.getText().toString());
							llName.setVisibility(View.GONE);
							llCodes.setVisibility(View.VISIBLE);
							tvNameToken.setText(etNameToken.getText().toString());
							etToken1Pt1.requestFocus();
						} else {
							// Both INVALIDO and VAZIO give the invalid message; any other
							// non-valid code falls through to the in-use message.
							if (validateName == GerenciadorConfig.NOME_PERFIL_INVALIDO || validateName == GerenciadorConfig.NOME_PERFIL_VAZIO) {
								customAlertDialog.setMessage(R.string.renomear_invalido);
							} else {
								customAlertDialog.setMessage(R.string.renomear_emuso);
							}
							customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							customAlertDialog.show();
						}
					}
				}
			}
		});

		etToken1Pt1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Focus moves to the second half once five characters are typed. The button is
				// enabled only when both halves together hold exactly 10.
				if (etToken1Pt1.length() == 5) {
					etToken1Pt2.requestFocus();
				}
				verifyEnableButton(10, etToken1Pt1, etToken1Pt2, btOkToken1);
			}
		});

		etToken1Pt2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				verifyEnableButton(10, etToken1Pt1, etToken1Pt2, btOkToken1);
			}
		});

		etToken2Pt1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The second code uses the same pattern with 4 characters per half and 8 in total.
				if (etToken2Pt1.length() == 4) {
					etToken2Pt2.requestFocus();
				}
				verifyEnableButton(8, etToken2Pt1, etToken2Pt2, btOkToken2);
			}
		});

		etToken2Pt2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				verifyEnableButton(8, etToken2Pt1, etToken2Pt2, btOkToken2);
			}
		});

		btOkToken1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The halves are joined in order, so "12345" and "67890" become "1234567890".
				String code = etToken1Pt1.getText().toString() + etToken1Pt2.getText().toString();
				if (!gerenciadorConfig.numInicializacaoValido(code)) {
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
					customAlertDialog.setMessage(R.string.ativacao_cod1invalido);
					customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					customAlertDialog.show();
				} else if (!gerenciadorConfig.inicializacaoDisponivel()) {
					popupHelper.alerta(R.string.ativacao_indisponivel, null);
				} else {
					// An earlier progress dialog is dismissed first, so repeated taps leave only
					// one on screen.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = new ProgressDialog(getContext());
					progressDialog.setTitle(R.string.ativacao_ativando_title);
					progressDialog.setMessage(activity.getString(R.string.ativacao_ativando));
					progressDialog.show();
					new InicializacaoAsync().execute(code);
				}
			}
		});

		btOkToken2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String code = etToken2Pt1.getText().toString() + etToken2Pt2.getText().toString();
				// A rejected block re-enables the second-code fields for another try. An accepted
				// block that leaves blocks outstanding deletes the profile and reports an error,
				// so the whole activation must be redone.
				if (gerenciadorConfig.addBloco(code)) {
					if (gerenciadorConfig.blocosFaltantes() <= 0) {
						gerenciadorConfig.finalizaAtivacao();
						CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
						customAlertDialog.setMessage("Ativação concluída");
						customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Analytics.trackScreen("Token", "Ativar");
								dialog.dismiss();
								// The finished profile is handed on with false to the PIN setup
								// screen, replacing this one.
								activity.switchFragment(ConfigurePinFragment.newInstance(gerenciadorConfig, perfil, false));
							}
						});
						customAlertDialog.show();
					} else {
						gerenciadorConfig.excluiPerfil(perfil);
						popupHelper.erro(R.string.ativacao_erro_blocomultiplo, null);
					}
				} else {
					enableCod2(true);
					popupHelper.erro(R.string.ativacao_cod2_invalido, null);
				}
			}
		});

		// Creates a profile named "Minha chave" only when no profile exists yet and none was
		// created before. When the name step is shown, initToken(name) creates the profile on
		// confirmation, and perfil then points to that one.
		if (perfil == null && gerenciadorConfig.getPerfis().length == 0) {
			initToken();
		}

		return view;
	}

	/**
	 * The check is exact equality: fewer or more characters than totalLenght dim the button to
	 * half opacity and disable it.
	 */
	private void verifyEnableButton(int totalLenght, EditText pt1, EditText pt2, Button button) {
		if ((pt1.getText().toString().length() + pt2.getText().toString().length()) == totalLenght) {
			button.setAlpha(1f);
			button.setEnabled(true);
		} else {
			button.setAlpha(0.5f);
			button.setEnabled(false);
		}
	}

	private void initToken() {
		initToken("Minha chave");
	}

	/**
	 * Each call creates a new profile through criaPerfil and replaces perfil, so the async task
	 * and the block handler work on the most recent one.
	 */
	private void initToken(String name) {
		if (gerenciadorConfig == null) {
			gerenciadorConfig = GerenciadorConfig.current();
		}
		perfil = gerenciadorConfig.criaPerfil(name);
	}

	/**
	 * The alpha changes ignore enable: the first row is dimmed, the second row is made opaque, and
	 * btOkToken2 stays dimmed until verifyEnableButton sees 8 characters.
	 */
	protected void enableCod1(boolean enable) {
		enableField(etToken1Pt1, enable);
		enableField(etToken1Pt2, enable);
		llPin1.setAlpha(0.5f);
		llPin2.setAlpha(1f);
		btOkToken2.setAlpha(0.5f);
	}

	protected void enableCod2(boolean enable) {
		enableField(etToken2Pt1, enable);
		enableField(etToken2Pt2, enable);
	}

	/**
	 * Buttons are left out of focusableInTouchMode, so touch focus changes only on the text
	 * fields.
	 */
	protected void enableField(View view, boolean enable) {
		view.setEnabled(enable);
		view.setFocusable(enable);
		if (!(view instanceof Button)) {
			view.setFocusableInTouchMode(enable);
		}
	}

	/**
	 * Classe que inicia a ativação
	 */
	class InicializacaoAsync extends AsyncTask<String, Void, String> {

		/**
		 * The error holds the message returned to onPostExecute; it is reset on each run, and a
		 * successful run leaves it null.
		 */
		private String error;

		@Override
		protected String doInBackground(String... params) {
			Resources res = getContext().getResources();

			error = null;
			try {
				// A code that is not a number, or does not fit in a long, ends in
				// NumberFormatException and the invalid first-code message. A false result from
				// iniciaAtivacao gives the repeated-activation message.
				long numInicializacao = Long.parseLong(params[0]);
				if (!gerenciadorConfig.iniciaAtivacao(perfil, numInicializacao)) {
					error = res.getString(R.string.ativacao_errorepetido);
				}
			} catch (InicializadorException ex) {
				// Initializer codes map to messages: codes 1 and 6 share one, and any code not
				// listed falls back to the I/O message.
				switch (ex.getCodigo()) {
					case 1:
					case 6:
						error = res.getString(R.string.inicializacao_erro_codigo);
						break;
					case 2:
						error = res.getString(R.string.inicializacao_erro_io);
						break;
					case 8:
						error = res.getString(R.string.inicializacao_erro_invalido);
						break;
					case InicializadorException.MENSAGEM:
						error = res.getString(R.string.inicializacao_erro_mensagem);
						break;
					case 5:
						error = res.getString(R.string.inicializacao_erro_expirou);
						break;
					case InicializadorException.TEMPO_ESGOTADO:
						error = res.getString(R.string.inicializacao_erro_timeout);
						break;
					default:
						error = res.getString(R.string.inicializacao_erro_io);
						break;
				}
			} catch (IOException ex) {
				error = res.getString(R.string.ativacao_erroio);
			} catch (NumberFormatException ex) {
				error = res.getString(R.string.ativacao_cod1invalido);
			}
			return error;
		}

		@Override
		protected void onPostExecute(String value) {
			super.onPostExecute(value);
			// This runs on the main thread after doInBackground. The progress dialog opened by the
			// first OK button is dismissed whether or not activation started.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// An error keeps the first-code fields enabled for a retry. Success disables them,
			// unlocks the second code and moves focus to its first half.
			if (!Strings.isNullOrWhite(value)) {
				popupHelper.erro(value, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			} else {
				enableCod1(false);
				enableCod2(true);
				etToken2Pt1.requestFocus();
			}
		}
	}

	@Override
	public Screen getCode() {
		return Screen.TOKEN_ATIVACAO;
	}
}

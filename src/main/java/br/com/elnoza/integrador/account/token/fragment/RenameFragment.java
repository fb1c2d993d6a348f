/*
 * Lets the user rename a token profile in a one-field form. A rename runs from the OK button or
 * the Enter key. It checks the name against the existing profiles and then against
 * GerenciadorConfig's own rules. On success it renames the profile and copies the new name into
 * the matching StatusSecurityKey database record. The DatabaseHelper is opened in onCreate,
 * reopened during a rename, and closed in onDestroy.
 */
package br.com.elnoza.integrador.account.token.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Strings;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.utils.EditTextUtils;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

/**
 * Altera o nome do token
 */
public class RenameFragment extends FragmentBase<TokenActivity> {

	private View view;
	private EditText etNomeChave;
	private Button btOk;
	private PopupHelper popupHelper;
	private GerenciadorConfig gerenciadorConfig;
	private Perfil perfil;
	private DatabaseHelper dh;

	/**
	 * The config and profile are stored in plain fields, not in the fragment arguments, so they
	 * exist only in this instance; perfil must be non-null because onCreateView reads its name.
	 */
	public static FragmentBase newInstance(GerenciadorConfig gerenciadorConfig, Perfil perfil) {
		RenameFragment renameFragment = new RenameFragment();
		renameFragment.gerenciadorConfig = gerenciadorConfig;
		renameFragment.perfil = perfil;
		return renameFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		popupHelper = new PopupHelper(activity);
		// This helper is replaced during a successful rename; onDestroy closes whichever one is
		// current.
		dh = new DatabaseHelper(this.getActivity());
		setTitle();
		Analytics.trackScreen("Token", "Renomear_Chave");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(activity, R.layout.fragment_rename, null);
		etNomeChave = (EditText) view.findViewById(R.id.etNomeChave);
		btOk = (Button) view.findViewById(R.id.btOk);

		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renomear();
			}
		});

		// The field is prefilled with the current name and selects all text on focus, so typing
		// replaces the whole name.
		etNomeChave.setText(perfil.getNome());
		etNomeChave.setSelectAllOnFocus(true);
		etNomeChave.setOnKeyListener(new DoneButtonListener());
		etNomeChave.requestFocus();
		EditTextUtils.disableSuggestions(etNomeChave);

		return view;
	}

	private void renomear() {

		// The typed name is used as is for the rename; only the emptiness test looks at the copy
		// with spaces removed.
		String nome = etNomeChave.getText().toString();
		String nomeChave = nome.replace(" ", "");
		//Testa se o nome está vazio;
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		// All three tests must hold, so this alert needs the space-stripped name to have length
		// zero; for example, "   " strips to "" and is rejected here.
		if (Strings.isNullOrWhite(nomeChave) && nomeChave.isEmpty() && nomeChave.length() == 0) {
			customAlertDialog.setMessage("Digite um nome para a chave");
			customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			customAlertDialog.show();
		} else {
			// A name equal to the current one, ignoring case, just closes the screen: "Chave"
			// changed to "chave" saves nothing.
			if (perfil.getNome().equalsIgnoreCase(nome)) {
				activity.getSupportFragmentManager().popBackStackImmediate();
			} else {
				boolean renomerToken = true;

				// The duplicate check runs over the profiles of GerenciadorConfig.current(), not
				// the injected gerenciadorConfig, comparing upper-cased names, so "token" clashes
				// with "TOKEN".
				for(Perfil mPerfil : GerenciadorConfig.current().getPerfis()) {
					if(mPerfil.getNome().toUpperCase().equals(nome.toUpperCase()))
						renomerToken = false;
				}

				if(renomerToken) {
					// The validity code chooses the outcome: only NOME_PERFIL_VALIDO tries the
					// rename; empty and invalid share one message, and an existing name gets the
					// in-use message.
					switch (gerenciadorConfig.nomePerfilValido(nome)) {
						case GerenciadorConfig.NOME_PERFIL_VALIDO:
							if (gerenciadorConfig.renomeaPerfil(perfil, nome)) {
								try {

									// The helper is closed and a new one opened before the DAO is
									// built, so the query runs on a fresh connection source.
									dh.close();
									dh = new DatabaseHelper(this.getActivity());

									StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(dh.getConnectionSource());

									QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
									Where<StatusSecurityKey, Long> where = qb.where();

									where.eq(StatusSecurityKey.REF, (perfil.getConfiguracao().getNumSerie()) + "");
									// The query matches the REF column against the profile's
									// serial number turned into a string, and takes only the first
									// matching record.
									PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();

									StatusSecurityKey sck = sckDAO.queryForFirst(preparedQuery);

									// With no matching record the profile rename still counts as
									// done; only the stored name is left unchanged.
									if (sck != null) {
										sck.setName(perfil.getNome());

										sckDAO.update(sck);
									}
								} catch (Exception e) {
									e.printStackTrace();
									popupHelper.alerta(R.string.renomear_erro, null);
									// Leaving the switch here skips the success dialog, so a
									// failed database update shows only the error.
									break;
								}

								customAlertDialog.setMessage("Nome da chave alterado");
								customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The screen closes only after the user confirms the
										// success dialog.
										activity.getSupportFragmentManager().popBackStackImmediate();
									}
								});
								customAlertDialog.show();
							} else {
								popupHelper.alerta(R.string.renomear_erro, null);
							}
							break;
						case GerenciadorConfig.NOME_PERFIL_VAZIO:
						case GerenciadorConfig.NOME_PERFIL_INVALIDO:
							popupHelper.alerta(R.string.renomear_invalido, null);
							break;
						case GerenciadorConfig.NOME_PERFIL_EXISTENTE:
							popupHelper.alerta(R.string.renomear_emuso, null);
							break;
					}
					} else {
						customAlertDialog.setMessage(R.string.renomear_emuso);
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

	/**
	 * Only the Enter key's release triggers a rename, so each press renames once; every other key
	 * event returns false and reaches the EditText.
	 */
	class DoneButtonListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = true;
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				renomear();
			} else {
				handled = false;
			}
			return handled;
		}
	}

	@Override
	public void onDestroy() {
		if (dh != null) {
			dh.close();
		}
		super.onDestroy();
	}

	@Override
	public Screen getCode() {
		return Screen.RENOMEAR;
	}
}

/*
 * Logs a profile in with its PIN by one of three paths: a biometric offer, a typed-PIN dialog, or
 * a login without a PIN that opens TokenActivity. init picks the path. The biometric path hands
 * the decrypted stored PIN to Pass along with messageHandler. The dialog path checks the entry in
 * verificaPIN, and messages with what 1 go to automaticPinLoginToScopus. Both call
 * GerenciadorConfig.login and report to PINCallback through loginSucesso, loginCancelado or
 * loginEstouro. The constructor must run first because it resolves positionProfile.
 */
package br.com.elnoza.integrador.account.token.previous.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.StatusMTokenTransparent;
import br.com.elnoza.integrador.account.obj.StatusSecurityKey;
import br.com.elnoza.integrador.account.obj.dao.StatusSecurityKeyDAO;
import br.com.elnoza.integrador.account.token.TokenActivity;
import br.com.elnoza.integrador.account.token.previous.PopupHelper;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.menu.Launcher;
import br.com.elnoza.integrador.account.token.previous.menu.LauncherBuilder;
import br.com.elnoza.integrador.fingerprint.Pass;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.keystorebrad.keystore.KeyStoreBradFactory;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.LoginResultado;
import br.com.quatelio.token.Perfil;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PINLoginDialog {

	private CustomAlertDialog customAlertDialog;
	private View view;
	private TextView tvPerfilNome;
	private EditText etPIN;
	private TextView tvReferencia;
	private Activity context;
	private GerenciadorConfig gerenciadorConfig;
	private Perfil perfil;
	private PopupHelper popupHelper;
	private PINCallback pinCallback;
	private DatabaseHelper databaseHelper;
	/**
	 * Filled by init from the database. It stays null when no row matches the serial number or the
	 * query throws, and that sends init to the typed-PIN dialog.
	 */
	private StatusSecurityKey sck = null;

	/**
	 * Index of perfil in the GerenciadorConfig profile array, passed to Pass.offerToSecurityKey;
	 * -1 when perfil is null.
	 */
	private int positionProfile;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object. Message 0
	 * reports a cancel, 1 logs in with the PIN in the bundle, and 2 falls back to the typed
	 * dialog.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 0:
				pinCallback.loginCancelado(perfil);
				break;

			case 1:

				// The profile logged in here is chosen by the bundle's positionPerfil index into
				// the current profile array, not taken from the perfil field, although Save below
				// uses perfil.
				int pinpass =  msg.getData().getInt("password");

				new StatusMTokenTransparent();
				// Saves the PIN on every automatic login, whereas verificaPIN saves it only when
				// the session is transactional.
				StatusMTokenTransparent.Save(context, perfil, String.valueOf(pinpass));

				automaticPinLoginToScopus(GerenciadorConfig.current().getPerfis()[msg.getData().getInt("positionPerfil")], pinpass);
				break;

			case 2:
				showDialog();

				break;

			default:
				break;
			}

		}
	};


	/**
	 * Captures GerenciadorConfig.current() once. setPositionProfile runs last because it reads
	 * both that instance and perfil.
	 */
	public PINLoginDialog(Activity context, Perfil perfil,
			PINCallback pinCallback) {
		this.context = context;
		gerenciadorConfig = GerenciadorConfig.current();
		this.perfil = perfil;
		this.pinCallback = pinCallback;
		popupHelper = new PopupHelper(context);
		databaseHelper = new DatabaseHelper(context);
		setPositionProfile();
	}

	/**
	 * Linear search using equals. With three profiles and perfil equal to the second,
	 * positionProfile becomes 1. If perfil is non-null but not found, the field keeps its default
	 * of 0.
	 */
	private void setPositionProfile() {
		if (perfil != null) {
			for (int positionProfile = 0; positionProfile < gerenciadorConfig.getPerfis().length; positionProfile++) {
				if (perfil.equals(gerenciadorConfig.getPerfis()[positionProfile])) {
					this.positionProfile = positionProfile;
					return;
				}
			}
		} else {
			positionProfile = -1;
		}
	}

	public void init() {
		if (perfil.getConfiguracao().isPINinicializado()) {

			// verificar se existe biometria
			Pass pass = new Pass(context, null);
			try {
				// Fetches the first StatusSecurityKey row whose REF equals the profile's serial
				// number as a string. An SQLException is only printed.
				StatusSecurityKeyDAO sckDAO = new StatusSecurityKeyDAO(databaseHelper.getConnectionSource());
				QueryBuilder<StatusSecurityKey, Long> qb = sckDAO.queryBuilder();
				Where<StatusSecurityKey, Long> where = qb.where();

				where.eq(StatusSecurityKey.REF, "" + perfil.getConfiguracao().getNumSerie());

				PreparedQuery<StatusSecurityKey> preparedQuery = qb.prepare();

				sck = sckDAO.queryForFirst(preparedQuery);

			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			try {
				// If the device has no fingerprint, there is no row, the status is not 1, or the
				// stored password is blank, the typed-PIN dialog is shown instead.
				if (!pass.deviceHasFinger() || sck == null || sck.getStatus() == null
						|| sck.getStatus() != 1 || Strings.isNullOrWhite(sck.getPassword())) {
					showDialog();
					return;
				}

				// The stored password is decrypted with the key store chosen for this SDK level
				// and then parsed as an int. A failure in decrypt, parse or the offer lands in the
				// catch, which shows the dialog.
				pass.offerToSecurityKey(messageHandler, positionProfile, Integer.parseInt(KeyStoreBradFactory.getInstance(Build.VERSION.SDK_INT).decrypt("BRAD_KEY_STORE", sck.getPassword())));

			} catch (Exception e) {
				e.printStackTrace();

				showDialog();
			}

		} else if (gerenciadorConfig.getParams().isPinObrigatorio()) {
			showDialog();

		} else {

			// Used only when the PIN is not initialised and not mandatory.
			gerenciadorConfig.loginSemPIN(perfil);
			List<Launcher> dispositivos = new ArrayList<Launcher>();
			LauncherBuilder.dispositivos(dispositivos, perfil, context);

			Intent it = new Intent(context, TokenActivity.class);
			// TokenActivity gets the persistence id as a string under the key
			// Perfil.class.toString(), so the reader must use that same key.
			it.putExtra(Perfil.class.toString(), String.valueOf(perfil.getIdPersistencia()));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}

	/**
	 * Builds a fresh dialog on each call and rebinds the view fields that verificaPIN reads. Both
	 * the Cancelar button and a cancel report loginCancelado and hide the keyboard.
	 */
	private void showDialog() {
		customAlertDialog = new CustomAlertDialog(context);
		customAlertDialog.setTitle("Digite a senha pessoal (PIN)");
		view = View.inflate(context, R.layout.token_pin_login, null);

		tvPerfilNome = (TextView) view.findViewById(R.id.tvPerfilNome);
		etPIN = (EditText) view.findViewById(R.id.etPIN);
		tvReferencia = (TextView) view.findViewById(R.id.tvReferencia);
		tvPerfilNome.setText(perfil.getNome());
		etPIN.setOnKeyListener(new DoneButtonListener());
		tvReferencia.setText(String.valueOf(perfil.getConfiguracao().getNumSerie()));

		customAlertDialog.setView(view);
		customAlertDialog.setPositiveButtonClick("OK", new LoginListener());

		customAlertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pinCallback.loginCancelado(perfil);
				Util.hideKeyboard((ActivityBase) context);
			}
		});

		customAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				pinCallback.loginCancelado(perfil);
				Util.hideKeyboard((ActivityBase) context);
			}
		});
		customAlertDialog.show();
		Util.forceShowKeyboardContext(context, etPIN);

	}

	/**
	 * verificaPIN dismisses the dialog only on success, so a wrong PIN leaves it open with the
	 * field cleared.
	 */
	class LoginListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Util.hideKeyboard((ActivityBase) context);
			verificaPIN();
		}
	}

	/**
	 * Attached to the alert shown when no attempts remain. It closes the PIN dialog and reports
	 * loginEstouro only once the user acknowledges the alert.
	 */
	class DesativadoListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Util.hideKeyboard((ActivityBase) context);
			customAlertDialog.dismiss();
			pinCallback.loginEstouro(perfil);
		}

	}

	class DoneButtonListener implements View.OnKeyListener, View.OnFocusChangeListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean retorno = false;
			// Only ENTER on key release verifies, so one keystroke does not verify twice.
			// Returning true consumes the event.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
				verificaPIN();
				Util.hideKeyboard((ActivityBase) context);
				retorno = true;
			}
			return retorno;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				Util.showKeyboardContext(context, etPIN);
			}
		}
	}

	private void verificaPIN() {
		String pinDigitado = etPIN.getText().toString();

		// An entry that is not exactly four characters is rejected before login is called, so it
		// does not count as an attempt. For example, "123" shows login_digitos and keeps the text.
		if (pinDigitado.length() != 4) {
			popupHelper.alerta(R.string.login_digitos, null);
		} else {
			LoginResultado resultado = gerenciadorConfig.login(Integer.parseInt(pinDigitado), perfil);
			int tentativasRemanescentes = resultado.getTentativasRemanescentes();
			if (resultado.isSucesso()) {

				customAlertDialog.dismiss();
				// The dialog is dismissed before the session check and the PIN saving, so it is
				// already closed when loginSucesso fires.
				Util.checkPinSession(gerenciadorConfig);

				// grava o PIN caso a sessão seja transacional
				if (IntegradorApplication.getInstance().isSessionTrans()) {
					new StatusMTokenTransparent();
					StatusMTokenTransparent.Save(context, perfil, pinDigitado);
				}

				new Pass(context, null).setNewToken(false);

				Pass.savePIN(context, pinDigitado, perfil);

				if (pinCallback != null) {
					pinCallback.loginSucesso(perfil);
					Analytics.trackScreen("Sua_Conta", "Logado_Chave_de_Seguranca");
				}

			} else {
				// With 3 attempts left, XXX in login_tentativas becomes "3". With exactly 1, the
				// last-attempt text is shown. With 0 or fewer, the disabled text is shown and its
				// button runs DesativadoListener.
				if (tentativasRemanescentes > 1) {
					String msg = context.getResources().getString(R.string.login_tentativas);
					msg = msg.replaceAll("XXX", String.valueOf(tentativasRemanescentes));
					popupHelper.alerta(msg, null);
				} else if (tentativasRemanescentes == 1) {
					popupHelper.alerta(R.string.login_ultimatentativa, null);
				} else {
					popupHelper.alerta(R.string.login_desativado, new DesativadoListener());
				}
			}
			// Cleared after every four-character attempt, whether it succeeded or failed.
			etPIN.setText("");
		}
	}

	/**
	 * Handles the result the same way as verificaPIN but with no dialog to dismiss. With no
	 * attempts left, loginEstouro is called right away instead of from the alert's button.
	 */
	private void automaticPinLoginToScopus(Perfil perfil, int password) {
		LoginResultado resultado = null;

		try {
			resultado = gerenciadorConfig.login(password, perfil);

		} catch (Exception e) {
			e.printStackTrace();
		}

		int tentativasRemanescentes = resultado.getTentativasRemanescentes();
		if (resultado.isSucesso()) {

			pinCallback.loginSucesso(perfil);
			Analytics.trackScreen("Sua_Conta", "Logado_Chave_de_Seguranca");

		} else {
			if (tentativasRemanescentes > 1) {
				String msg = context.getResources().getString(R.string.login_tentativas);
				msg = msg.replaceAll("XXX", String.valueOf(tentativasRemanescentes));
				popupHelper.alerta(msg, null);
			} else if (tentativasRemanescentes == 1) {
				popupHelper.alerta(R.string.login_ultimatentativa, null);
			} else {
				popupHelper.alerta(R.string.login_desativado, null);
				pinCallback.loginEstouro(perfil);
			}
		}
	}
}

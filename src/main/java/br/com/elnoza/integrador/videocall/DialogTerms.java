/*
 * Shows the terms-of-use and device-registration dialog that must be accepted before the video
 * service is used. The static pair termsAccept and setTermsOfUseAccept read and write an
 * acceptance flag in a private preferences file. show checks that flag and either signals the
 * handler at once or builds the dialog. Confirming with a nickname stores agency and account, then
 * registers the device in a background task. Only a 200 answer records acceptance, enables the
 * home icon and signals the handler.
 */
package br.com.elnoza.integrador.videocall;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.videocall.obj.CadastroDispositivoRetornoVO;
import br.com.elnoza.integrador.videocall.request.CadastrarDispositivoHttpRequest;

public class DialogTerms {

	/**
	 * Static context set by termsAccept and read by getTypeface, so fonts can load only after
	 * termsAccept has run, which show does first.
	 */
	private static Context _context;
	private static final String TOKEN_VIDEOATENDIMENTO = "TokenVideoAtendimento";
	private static final String AGENCIA_VIDEOATENDIMENTO = "AgenciaVideoAtendimento";
	private static final String CONTA_VIDEOATENDIMENTO = "ContaVideoAtendimento";
	public static final int HANDLER_ACCEPT = 1;

	/**
	 * Method responsible for verifying if the user already accepted the terms
	 * of use.
	 * 
	 * @return Boolean
	 */
	public static boolean termsAccept(Context context) {
		_context = context;

		// Uses the same file and key as DialogVideoAtendimentoNovidade, so acceptance recorded by
		// either dialog is seen by both. The key is the class's toString text, and the result is
		// false when nothing was saved.
		SharedPreferences sharedPreferentes = IntegradorApplication.getInstance().getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
		return sharedPreferentes.getBoolean(DialogTerms.class.toString(), false);
	}

	/**
	 * Method responsible for saving that the user has accepted the terms of
	 * use.
	 *
	 */
	public static void setTermsOfUseAccept(Context context) {
		SharedPreferences sharedPreferentes = IntegradorApplication.getInstance().getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferentes.edit();
		editor.putBoolean(DialogTerms.class.toString(), true);
		// commit writes synchronously, so the flag is stored before the caller goes on to signal
		// the handler.
		editor.commit();
	}

	public void show(final Activity activity, final String agencia, final String conta, final String digito, final Integer segmento, final Handler handler) {
		if (termsAccept(activity)) {
			// When the terms are already accepted, the caller gets HANDLER_ACCEPT without any
			// dialog.
			handler.sendEmptyMessage(HANDLER_ACCEPT);
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_terms, null);

			final CustomAlertDialog builder = new CustomAlertDialog(activity);
			builder.setView(dialogView);

			final CheckBox cbRead = (CheckBox) dialogView.findViewById(R.id.cbRead);
			final TextView tvRead = (TextView) dialogView.findViewById(R.id.tvRead);
			final TextView tvTittle = (TextView) dialogView.findViewById(R.id.lblDialog);
			final TextView tvCadastre = (TextView) dialogView.findViewById(R.id.lblCadastreseAgora);
			final TextView tvInformeIdentificacao = (TextView) dialogView.findViewById(R.id.lblComoDesejaSerChamado);
			final TextView btOk = (TextView) dialogView.findViewById(R.id.btOk);
			final EditText ed_nome_dipositivo = (EditText) dialogView.findViewById(R.id.ed_name_device);

			// The box starts ticked with OK fully opaque, matching the checked state that the
			// listener below maintains.
			cbRead.setChecked(true);
			btOk.setAlpha(1);

			tvTittle.setTypeface(getTypeface(R.string.newjunemedium));
			tvCadastre.setTypeface(getTypeface(R.string.newjunebold));
			tvInformeIdentificacao.setTypeface(getTypeface(R.string.newjunebook));
			ed_nome_dipositivo.setTypeface(getTypeface(R.string.newjunebook));
			tvRead.setTypeface(getTypeface(R.string.newjunebook));

			// The terms PDF address from the app settings is formatted into the HTML string
			// resource, and LinkMovementMethod makes the resulting link tappable.
			tvRead.setText(Html.fromHtml(String.format(activity.getString(R.string.text_dialog_terms), IntegradorApplication.getSettings().getPdfTermos())));
			tvRead.setMovementMethod(LinkMovementMethod.getInstance());

			cbRead.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Dimming is only visual, because the click handler checks the box again
					// itself.
					if (isChecked) {
						btOk.setAlpha(1);
					} else {
						btOk.setAlpha(0.1f);
					}
				}
			});

			btOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With the box unticked, the click does nothing.
					if (cbRead.isChecked()) {
						// A nickname that is empty after trimming shows a toast and returns,
						// leaving the dialog open for another try.
						if (ed_nome_dipositivo.getText().toString().trim().length() == 0) {
							Toast.makeText(activity.getApplicationContext(), "Informe o apelido do disposito.", Toast.LENGTH_LONG).show();
							return;
						} else {
							SharedPreferences sharedPreferentes = IntegradorApplication.getInstance().getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferentes.edit();
							// Agency and account are saved before the request, so they stay stored
							// even when registration fails.
							editor.putString(AGENCIA_VIDEOATENDIMENTO, agencia);
							editor.putString(CONTA_VIDEOATENDIMENTO, conta);
							editor.commit();

							// The token comes from the same preferences file and is null when
							// nothing was saved under that key.
							final String token = sharedPreferentes.getString(TOKEN_VIDEOATENDIMENTO, null);
							final String nomeDispositivo = ed_nome_dipositivo.getText().toString();
							// The request runs off the UI thread; its answer is handled back on it. OK stays off
							// meanwhile, and every answer closes the dialog.
							v.setEnabled(false);
							new AsyncTask<Void, Void, CadastroDispositivoRetornoVO>() {
								@Override
								protected CadastroDispositivoRetornoVO doInBackground(Void... params) {
									// Runs the blocking HTTP registration, sending the nickname as
									// typed, without trimming.
									return cadastrarDispositvo(activity, agencia, conta, digito, nomeDispositivo, segmento, token);
								}

								@Override
								protected void onPostExecute(CadastroDispositivoRetornoVO retorno) {
									// A missing or non-200 status dismisses the dialog and shows
									// the server's message. Acceptance is not stored, so the next
									// show opens the dialog again.
									if (retorno.StatusCode == null || retorno.StatusCode != 200) {
										builder.dismiss();
										Toast.makeText(activity.getApplicationContext(), retorno.ExceptionMessage, Toast.LENGTH_LONG).show();

									} else {
										builder.dismiss();
										// Acceptance is stored before the handler is signalled, so
										// a caller that checks termsAccept on HANDLER_ACCEPT
										// already sees true.
										setTermsOfUseAccept(activity);
										handler.sendEmptyMessage(HANDLER_ACCEPT);
										// Turns on the video-service home icon flag in a
										// preferences file named per app from the app_name_id
										// string.
										SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("icones_home_" + activity.getString(R.string.app_name_id), Context.MODE_PRIVATE);
										SharedPreferences.Editor preferencesEditor = preferences.edit();
										preferencesEditor.putBoolean("icon_videoatendimento", true);
										preferencesEditor.commit();
										Toast.makeText(activity.getApplicationContext(), "Dispositivo cadastrado com sucesso!", Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					}
				}
			});

			builder.show();
		}
	}

	private CadastroDispositivoRetornoVO verificarTermoAceito(String agencia, String conta, String digito) {
		CadastrarDispositivoHttpRequest request = new CadastrarDispositivoHttpRequest();
		CadastroDispositivoRetornoVO retornoCadastro = request.verificarAgenciaConta(agencia, conta, digito);
		return retornoCadastro;
	}

	private CadastroDispositivoRetornoVO cadastrarDispositvo(Activity activity, String agencia, String conta, String digito, String nomeDispositivo, Integer segmento, String token) {
		CadastrarDispositivoHttpRequest request = new CadastrarDispositivoHttpRequest();
		CadastroDispositivoRetornoVO retornoCadastro = request.cadastrarDispositivo(agencia, conta, digito, nomeDispositivo, segmento, token);
		return retornoCadastro;
	}

	/**
	 * Loads a font from assets/fonts, using the file name held in the given string resource and
	 * the static context.
	 */
	private Typeface getTypeface(int fontId) {
		return Typeface.createFromAsset(_context.getAssets(), "fonts/" + _context.getString(fontId));

	}

}

/*
 * A variant of the terms-and-registration dialog that uses CustomAlertDialog's positive button
 * instead of a button in the layout. It shares the acceptance flag, preferences file and key with
 * DialogTerms, so acceptance in either dialog skips both. On confirm it stores agency and account,
 * then registers the device in a background task with the token from RegistrationIntentService.
 * Every outcome, including exceptions and null replies, ends with a dismissed dialog and a toast.
 * Only a 200 status records acceptance and signals the handler.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.RegistrationIntentService;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.videocall.obj.CadastroDispositivoRetornoVO;
import br.com.elnoza.integrador.videocall.request.CadastrarDispositivoHttpRequest;

public class DialogVideoAtendimentoNovidade {

	/**
	 * Set at the start of show and used by getTypeface, which therefore works only after show has
	 * been called.
	 */
	private Activity activity;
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
		// Reads through the given context rather than the application instance, but from the same
		// file and with the DialogTerms key, so both classes agree on the flag.
		SharedPreferences sharedPreferentes = context.getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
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
		editor.commit();
	}

	public void show(final Activity activity, final String agencia, final String conta, final String digito, final Integer segmento, final Handler handler) {
		this.activity = activity;
		// When the terms are already accepted, HANDLER_ACCEPT is sent and no dialog is built.
		if (termsAccept(activity)) {
			handler.sendEmptyMessage(HANDLER_ACCEPT);
		} else {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);

			View dialogView = inflater.inflate(R.layout.dialog_videocall_novidade, null);
			final CheckBox cbRead = (CheckBox) dialogView.findViewById(R.id.cbRead);
			final TextView tvRead = (TextView) dialogView.findViewById(R.id.tvRead);
			final EditText ed_nome_dipositivo = (EditText) dialogView.findViewById(R.id.ed_name_device);

			// The box starts ticked, and no listener here dims the OK button when it is cleared.
			cbRead.setChecked(true);
			tvRead.setText(Html.fromHtml(String.format(activity.getString(R.string.text_dialog_terms), IntegradorApplication.getSettings().getPdfTermos())));
			tvRead.setMovementMethod(LinkMovementMethod.getInstance());

			customAlertDialog.setView(dialogView);
			customAlertDialog.setPositiveButtonClick("OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With the box unticked, the click does nothing.
					if (cbRead.isChecked()) {
						// Strings.isNullOrWhite decides whether the nickname field counts as
						// empty. If it does, a toast asks for the nickname and nothing is sent.
						if (Strings.isNullOrWhite(ed_nome_dipositivo)) {
							Toast.makeText(activity.getApplicationContext(), "Informe o apelido do disposito.", Toast.LENGTH_LONG).show();
							return;
						} else {
							SharedPreferences sharedPreferentes = IntegradorApplication.getInstance().getSharedPreferences("TERMS_OF_USE2131296437", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferentes.edit();
							// Stored before the request, so agency and account persist even when
							// registration fails.
							editor.putString(AGENCIA_VIDEOATENDIMENTO, agencia);
							editor.putString(CONTA_VIDEOATENDIMENTO, conta);
							editor.commit();

							// The request runs off the UI thread; its answer is handled back on it. OK stays off
							// meanwhile, and every answer closes the dialog.
							v.setEnabled(false);
							// Read on the UI thread before the task starts, because doInBackground
							// must not touch views.
							final String nomeDispositivo = ed_nome_dipositivo.getText().toString();
							new AsyncTask<Void, Void, CadastroDispositivoRetornoVO>() {
								@Override
								protected CadastroDispositivoRetornoVO doInBackground(Void... params) {
									try {
										// The token is fetched here rather than from preferences.
										// Any exception from fetching it or from the request gives
										// null, which onPostExecute handles.
										return cadastrarDispositvo(activity, agencia, conta, digito, nomeDispositivo, segmento, RegistrationIntentService.getToken());
									} catch (Exception e) {
										e.printStackTrace();
										return null;
									}
								}

								@Override
								protected void onPostExecute(CadastroDispositivoRetornoVO retorno) {
									try {
										// There are three outcomes: no reply or no status gives a
										// retry toast, a non-200 status shows the server's
										// message, and 200 completes registration.
										if (retorno != null && retorno.StatusCode != null) {
											if (retorno.StatusCode != 200) {

												customAlertDialog.dismiss();
												Toast.makeText(activity.getApplicationContext(), retorno.ExceptionMessage, Toast.LENGTH_LONG).show();
											} else {
												customAlertDialog.dismiss();
												// Acceptance is stored before the handler is
												// signalled, so termsAccept already returns true
												// when the caller reacts.
												setTermsOfUseAccept(activity);
												handler.sendEmptyMessage(HANDLER_ACCEPT);
												// Turns on the video-service home icon flag in the
												// per-app preferences file named from app_name_id.
												SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("icones_home_" + activity.getString(R.string.app_name_id), Context.MODE_PRIVATE);
												SharedPreferences.Editor preferencesEditor = preferences.edit();
												preferencesEditor.putBoolean("icon_videoatendimento", true);
												preferencesEditor.commit();
												Toast.makeText(activity.getApplicationContext(), "Dispositivo cadastrado com sucesso!", Toast.LENGTH_LONG).show();
											}
										} else {
											customAlertDialog.dismiss();
											Toast.makeText(activity.getApplicationContext(), "Tente novamente", Toast.LENGTH_LONG).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										customAlertDialog.dismiss();
										Toast.makeText(activity.getApplicationContext(), "Tente novamente", Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					}
				}
			});

			customAlertDialog.show();
		}
	}

	private CadastroDispositivoRetornoVO verificarTermoAceito(String agencia, String conta, String digito) {
		CadastrarDispositivoHttpRequest request = new CadastrarDispositivoHttpRequest();
		CadastroDispositivoRetornoVO retornoCadastro = request.verificarAgenciaConta(agencia, conta, digito);
		return retornoCadastro;
	}

	/**
	 * Performs the blocking registration call on the caller's thread and returns the request's
	 * result as it is.
	 */
	private CadastroDispositivoRetornoVO cadastrarDispositvo(Activity activity, String agencia, String conta, String digito, String nomeDispositivo, Integer segmento, String token) {
		CadastrarDispositivoHttpRequest request = new CadastrarDispositivoHttpRequest();
		CadastroDispositivoRetornoVO retornoCadastro = request.cadastrarDispositivo(agencia, conta, digito, nomeDispositivo, segmento, token);
		return retornoCadastro;
	}

	/**
	 * Loads a font from assets/fonts, named by the given string resource, using the activity
	 * stored by show.
	 */
	private Typeface getTypeface(int fontId) {
		return Typeface.createFromAsset(activity.getAssets(), "fonts/" + activity.getString(fontId));

	}
}

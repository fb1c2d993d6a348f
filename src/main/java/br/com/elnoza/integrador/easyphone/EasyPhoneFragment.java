/*
 * Shows three buttons that each place a phone call carrying a one-time code. A click checks
 * CALL_PHONE permission and requires at least one token profile. It then picks a PIN-protected
 * profile, directly if there is one and otherwise from a list dialog, asks for its PIN, and on
 * success generates an OTP and dials. The dialed text is the region's number, optionally preceded
 * by the configured prefix, then comma pauses and a star-delimited code built from two parts of
 * EasyPhoneUtils.splitCurrentDay, the OTP, part of the profile serial from getSub5NumSerie, and a
 * mod11 check digit. Any exception while building or starting the call shows an error dialog
 * instead.
 */
package br.com.elnoza.integrador.easyphone;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import br.com.elnoza.integrador.MainActivity;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.token.previous.config.PINCallback;
import br.com.elnoza.integrador.account.token.previous.login.PINLoginDialog;
import br.com.elnoza.integrador.easyphone.configs.EasyPhoneConfigs;
import br.com.elnoza.integrador.easyphone.configs.EasyPhoneUtils;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.FragmentBase;
import br.com.elnoza.integrador.utils.Util;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dispositivo.Dispositivo;
import br.com.quatelio.token.dispositivo.OTP;

public class EasyPhoneFragment extends FragmentBase<MainActivity> {

	private Button btCapitais;
	private Button btDemaisRegioes;
	private Button btAcessoExterior;
	/**
	 * Token configuration is read once in onCreate; profile lists come from it at click time.
	 */
	private GerenciadorConfig gerenciadorConfig;
	/**
	 * OTP generator for the profile whose PIN was last accepted; call reads it, so a PIN login
	 * must succeed first.
	 */
	private Dispositivo dispositivo;
	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gerenciadorConfig = GerenciadorConfig.current();
                Analytics.trackScreen("Ligar_Fone_Facil", "Home");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = View.inflate(activity, R.layout.fragment_easy_phone, null);

		btCapitais = (Button) view.findViewById(R.id.btCapitais);
		btDemaisRegioes = (Button) view.findViewById(R.id.btDemaisRegioes);
		btAcessoExterior = (Button) view.findViewById(R.id.btAcessoExterior);

        // One listener serves all three buttons; each button's tag must parse to an int, which
        // call maps as 0, 1 and 2 to regions.
        btCapitais.setOnClickListener(onClickListener);
        btDemaisRegioes.setOnClickListener(onClickListener);
        btAcessoExterior.setOnClickListener(onClickListener);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.easyphone, menu);
	}

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When activity.hasPermission is false, messagePermission runs and no call or request
            // is attempted.
            if (activity.hasPermission(Manifest.permission.CALL_PHONE)) {
                if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    int tag = Integer.parseInt(view.getTag().toString());
                    foneFacil(tag);
                }else {
                    // The view's context is cast to MainActivity, so the fragment must be hosted
                    // by one.
                    ActivityCompat.requestPermissions((MainActivity) view.getContext(), new String[]{Manifest.permission.CALL_PHONE}, ActivityBase.PERMISSIONS_REQUEST_RETURN);
                }
            } else {
                activity.messagePermission(activity, Manifest.permission.CALL_PHONE, getString(R.string.telefone_titulo), getString(R.string.telefone_mensagem));
            }
        }
    };

	public void foneFacil(int tag){
		final Perfil perfis[] = gerenciadorConfig.getPerfis();

		// This checks all profiles, but the dialog below lists only the profiles that have a PIN.
		if (perfis==null || perfis.length==0)
			Toast.makeText(activity, "Nenhuma chave cadastrada", Toast.LENGTH_LONG).show();
		else
			showSecurityKeySelectionDialog(tag);
	}

	private void showSecurityKeySelectionDialog(final int tag) {
		final Perfil perfis[] = gerenciadorConfig.getPerfisComPIN();

		// A single PIN profile skips the list; if getPerfisComPIN returns an empty array, the list
		// dialog opens with no items.
		if (perfis.length == 1) {
			pedePIN(tag, perfis[0]);
		} else {
			String perfisNomes[] = new String[perfis.length];
			for (int i = 0; i < perfis.length; i++)
				perfisNomes[i] = perfis[i].getNome();

			CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
			customAlertDialog.setItems(perfisNomes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the clicked row index, matching perfis because the names were
					// copied in the same order.
					pedePIN(tag, perfis[which]);
					dialog.dismiss();
				}
			});
			customAlertDialog.setTitle(getString(R.string.acesso_conta_perfil_list));
			customAlertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			customAlertDialog.show();
		}
	}

	private void pedePIN(int tag, final Perfil perfil) {
		// Only loginSucesso leads to a call; cancel just hides the keyboard and the other two
		// outcomes do nothing.
		new PINLoginDialog(activity, perfil, new PINCallback() {
			@Override
			public void loginSucesso(Perfil perfil) {
				// A new OTP generator is created for each successful login and stored before call
				// reads it.
				dispositivo = new OTP(perfil);
				call(tag, perfil);
				Util.hideKeyboard(activity);
			}

			@Override
			public void loginCancelado(Perfil perfil) {
				Util.hideKeyboard(activity);
			}

			@Override
			public void loginEstouro(Perfil perfil) {
				// nenhuma ação
			}

			@Override
			public void pinSetado(Perfil perfil) {
				// nenhuma ação
			}
		}).init();
	}

	private void call(int tag, final Perfil perfil) {

		try {
			// The value from atualiza becomes the OTP part; any exception from here on ends in the
			// error dialog.
			String otp = dispositivo.atualiza();
			String[] dateTime = EasyPhoneUtils.splitCurrentDay();
			String numSerieSub5 = EasyPhoneUtils.getSub5NumSerie(String.valueOf(perfil.getConfiguracao().getNumSerie()));
			// Order is date part 0, OTP, serial part, date part 1, and the check digit is computed
			// over exactly this string.
			String fullOTP = dateTime[0]+otp+numSerieSub5+dateTime[1];
			int digit = EasyPhoneUtils.mod11(fullOTP, 0);
			String phone = "";
			// Used when no configuration is stored or the tag is not 0 to 2; phone then stays
			// empty and the dialed text starts with the pauses.
			int numberPauses = EasyPhoneConfigs.DEFAULT_PAUSES;
			String pauses = "";

			EasyPhoneConfigs easyPhoneConfigs = EasyPhoneConfigs.getPrefixesAndBreaks(activity);
			if(easyPhoneConfigs != null) {

				switch (tag) {
					case 0:
                        Analytics.trackScreen("Ligar_Fone_Facil", "Regioes_Metropolitanas");
						// In each case a prefix of "0" means the number is dialed bare and any
						// other prefix is prepended; the pause count comes from the same region
						// either way.
						if(easyPhoneConfigs.getPrefixoCapitais().equals("0")) {
							phone = getString(R.string.fonefacil_tel_metro);
							numberPauses = easyPhoneConfigs.getQtdPausesCapitais();
						} else {
							phone = easyPhoneConfigs.getPrefixoCapitais() + getString(R.string.fonefacil_tel_metro);
							numberPauses = easyPhoneConfigs.getQtdPausesCapitais();
						}
						break;

					case 1:
                        Analytics.trackScreen("Ligar_Fone_Facil", "Demais_Localidades");
						if(easyPhoneConfigs.getPrefixoDemais().equals("0")) {
							phone = getString(R.string.fonefacil_tel_demais);
							numberPauses = easyPhoneConfigs.getQtdPausesDemais();
						} else {
							phone = easyPhoneConfigs.getPrefixoDemais() + getString(R.string.fonefacil_tel_demais);
							numberPauses = easyPhoneConfigs.getQtdPausesDemais();
						}
						break;

					case 2:
                        Analytics.trackScreen("Ligar_Fone_Facil", "Acesso_do_Exterior");
						if(easyPhoneConfigs.getPrefixoExterior().equals("0")) {
							phone = getString(R.string.fonefacil_tel_exterior);
							numberPauses = easyPhoneConfigs.getQtdPausesExterior();
						} else {
							phone = easyPhoneConfigs.getPrefixoExterior() + getString(R.string.fonefacil_tel_exterior);
							numberPauses = easyPhoneConfigs.getQtdPausesExterior();
						}
						break;
				}
			}

			// Each comma is one dial pause: with prefix "9" and 2 pauses the text is 9, the region
			// number, ",,", then "*", fullOTP, digit, "*".
			for(int i = 0; i < numberPauses; i++)
				pauses += ",";
			phone += pauses+ "*" + fullOTP + digit + "*";

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL dials at once and needs the CALL_PHONE grant checked in the click
			// handler; Uri.parse keeps the commas and stars as written.
			callIntent.setData(Uri.parse("tel:"+phone));
			startActivityForResult(callIntent, 0);
		} catch (Exception e) {
			// Every failure, whether OTP, date, serial, configuration or starting the call, shows
			// this same message.
			showFoneFacilError(R.string.fonefacil_error_otp_msg);
		}

	}

	public void showFoneFacilError(int errorMessage) {
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
		customAlertDialog.setTitle(R.string.fonefacil_error_title);
		customAlertDialog.setMessage(errorMessage);
		customAlertDialog.setNeutralButton("OK", null);
		customAlertDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean tratado = false;
		// The config item opens EasyPhoneConfigActivity, whose onDestroy saves what call later
		// reads through getPrefixesAndBreaks.
		if (R.id.config == item.getItemId()) {
			Intent intent = new Intent(activity, EasyPhoneConfigActivity.class);
			startActivity(intent);
			tratado = true;
		} else
			tratado = super.onOptionsItemSelected(item);
		return tratado;
	}

	@Override
	public FragmentBase.Screen getCode() {
		return FragmentBase.Screen.EASY_PHONE;
	}
}

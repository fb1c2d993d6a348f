/*
 * Edits the three dialing settings (metropolitan, other locations and abroad), each a prefix and a
 * pause count. onCreate fills six EditTexts from EasyPhoneConfigs.getPrefixesAndBreaks when a
 * stored configuration exists. onDestroy builds an EasyPhoneConfigs from the same six fields and
 * saves it, so the screen persists whatever text it holds when destroyed. EasyPhoneFragment reads
 * these values when dialing.
 */
package br.com.elnoza.integrador.easyphone;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.easyphone.configs.EasyPhoneConfigs;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Util;

public class EasyPhoneConfigActivity extends ActivityBase {

	private EditText etPrefixoMetropole;
	private EditText etPausasMetropole;
	private EditText etPrefixoDemaisLocalidades;
	private EditText etPausasDemaisLocalidades;
	private EditText etPrefixoExterior;
	private EditText etPausasExterior;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_easy_phone_config);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_easy_phone);
		}

		// Tapping anywhere on the toolbar, not just the up arrow, hides the keyboard and goes
		// back.
		toolbar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.hideKeyboard(EasyPhoneConfigActivity.this);
				EasyPhoneConfigActivity.this.onBackPressed();
			}
		});

		etPrefixoMetropole = (EditText) findViewById(R.id.etPrefixoMetropole);
		etPausasMetropole = (EditText) findViewById(R.id.etPausasMetropole);
		etPrefixoDemaisLocalidades = (EditText) findViewById(R.id.etPrefixoDemaisLocalidades);
		etPausasDemaisLocalidades = (EditText) findViewById(R.id.etPausasDemaisLocalidades);
		etPrefixoExterior = (EditText) findViewById(R.id.etPrefixoExterior);
		etPausasExterior = (EditText) findViewById(R.id.etPausasExterior);

		EasyPhoneConfigs easyPhoneConfigs = EasyPhoneConfigs.getPrefixesAndBreaks(this);

		// With nothing stored, the fields keep their layout text.
		if (easyPhoneConfigs != null) {
			etPrefixoMetropole.setText(easyPhoneConfigs.getPrefixoCapitais());
			// Pause counts are ints, converted to text for display.
			etPausasMetropole.setText(Integer.toString(easyPhoneConfigs.getQtdPausesCapitais()));
			etPrefixoDemaisLocalidades.setText(easyPhoneConfigs.getPrefixoDemais());
			etPausasDemaisLocalidades.setText(Integer.toString(easyPhoneConfigs.getQtdPausesDemais()));
			etPrefixoExterior.setText(easyPhoneConfigs.getPrefixoExterior());
			etPausasExterior.setText(Integer.toString(easyPhoneConfigs.getQtdPausesExterior()));
		}

		Analytics.trackScreen("Ligar_Fone_Facil", "Configuracoes");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean tratado;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this screen directly rather than navigating to a parent.
				finish();
				tratado = true;
				break;
			default:
				tratado = super.onOptionsItemSelected(item);
				break;
		}
		return tratado;
	}

	@Override
	public void finish() {
		// Exit paths through home, a toolbar tap or back end here, so the keyboard is hidden on
		// the way out.
		super.finish();
		Util.hideKeyboard(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including configuration changes; converting the pause text to
		// numbers is up to the EasyPhoneConfigs constructor.
		EasyPhoneConfigs easyPhoneConfigs = new EasyPhoneConfigs(etPrefixoMetropole, etPrefixoDemaisLocalidades, etPrefixoExterior, etPausasMetropole, etPausasDemaisLocalidades, etPausasExterior);
		EasyPhoneConfigs.savePrefixesAndBreaks(this, easyPhoneConfigs);
	}
}

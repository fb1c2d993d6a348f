/*
 * Base for token screens that run a DispositivoTimer only while in the foreground. The timer
 * starts on resume and stops on pause, and if the screen was off at pause, the activity closes
 * itself on its next resume.
 */
package br.com.elnoza.integrador.account.token.previous;

import android.os.Bundle;
import android.os.PowerManager;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.commons.DispositivoTimer;

public abstract class TemporalActivity extends TokenActivity implements DispositivoTimer.Callback {

	protected DispositivoTimer dispositivoTimer;
	protected boolean usaJanela;
	/**
	 * Set in onPause when the screen was already off, consumed in onResume.
	 */
	private boolean slept;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dispositivoTimer = new DispositivoTimer(this);
		usaJanela = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		dispositivoTimer.stop();
		final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (!pm.isScreenOn()) {
			slept = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		dispositivoTimer.start();
		atualiza();
		// atualiza and the timer start run before this check, even when the activity is about to
		// close.
		if (slept) {
			finish();
			slept = false;
		}
	}

	@Override
	public Perfil getPerfil() {
		return perfil;
	}
}

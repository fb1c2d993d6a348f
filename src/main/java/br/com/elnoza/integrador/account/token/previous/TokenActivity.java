/*
 * Base for the token activities. onCreate picks up the shared GerenciadorConfig, the navigation
 * singleton and a PopupHelper, then reads the profile name and device id from the launching
 * intent. While resumed, subclasses that return true from deslogarAoDormir get a screen-off
 * receiver that sends the user back to MainActivity. The receiver is registered on each resume and
 * removed on each pause.
 */
package br.com.elnoza.integrador.account.token.previous;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.quatelio.token.GerenciadorConfig;
import br.com.quatelio.token.Perfil;

public abstract class TokenActivity extends ActivityBase {
	
	public static final String EXTRAS_PERFIL = "perfil";
	public final static String ID_DISPOSITIVO = "dispositivo";
	protected int dispositivoId;
	protected GerenciadorConfig manager;
	protected Perfil perfil;
	protected TokenNavigationManager navigation;
	protected PopupHelper popupHelper;
	private BroadcastReceiver sleepReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = GerenciadorConfig.current();
		// Returns null if TokenNavigationManager.build() has not yet succeeded, which would break
		// the screen-off receiver.
		navigation =  TokenNavigationManager.get();
		popupHelper = new PopupHelper(this);
		// A NullPointerException here is printed and leaves perfil null and dispositivoId 0
		// instead of closing the screen.
		try{
			String nomePerfil = getIntent().getStringExtra(EXTRAS_PERFIL);
			// Without the extra, perfil stays null; push() always sets it under EXTRAS_PERFIL.
			if(nomePerfil != null){
				perfil = manager.getPerfil(nomePerfil);
			}
			// Defaults to 0 when the intent carries no device id.
			dispositivoId = getIntent().getIntExtra(ID_DISPOSITIVO, 0);
		} catch (NullPointerException ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (deslogarAoDormir()) {
			if (sleepReceiver == null) {
				sleepReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						navigation.voltarHome();
					}
				};
			}
			// Registered again on every resume; onPause unregisters it, so each registration has a
			// matching removal.
			registerReceiver(sleepReceiver, 
					new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (sleepReceiver != null) {
			unregisterReceiver(sleepReceiver);
			// Cleared so the next resume builds a new receiver instead of reusing one that was
			// unregistered.
			sleepReceiver = null;
		}
	}
	
	public abstract boolean deslogarAoDormir();
	
	public GerenciadorConfig getManager() {
		return manager;
	}

	public void setManager(GerenciadorConfig manager) {
		this.manager = manager;
	}

	public Perfil getPerfil() {
		return perfil;
	}

	public void setPerfil(Perfil perfil) {
		this.perfil = perfil;		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu is empty.
		return true;
	}
}

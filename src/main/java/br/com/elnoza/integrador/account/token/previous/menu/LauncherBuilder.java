/*
 * Appends menu entries to a list the caller supplies, according to the profile's enabled tokens.
 * When the temporal token is enabled, it adds one Launcher with code 16, the otp_title string and
 * the device icon. The list is changed in place and nothing is returned.
 */
package br.com.elnoza.integrador.account.token.previous.menu;

import android.content.Context;

import br.com.elnoza.integrador.R;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dados.TokensHabilitados;

import java.util.List;

public class LauncherBuilder {

	public static void dispositivos(List<Launcher> dispositivos, Perfil perfil, Context context) {
		TokensHabilitados tokens = perfil.getConfiguracao().getTokens();
		Launcher launcher;
		
		if (tokens.temporal()) {
			launcher = new Launcher(16, context.getResources().getString(R.string.otp_title), context.getResources().getDrawable(R.mipmap.ic_menu_dispositivo));
			dispositivos.add(launcher);
		}
		
	}
}

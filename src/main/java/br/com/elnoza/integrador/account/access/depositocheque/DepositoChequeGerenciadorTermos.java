package br.com.elnoza.integrador.account.access.depositocheque;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.elnoza.integrador.IntegradorApplication;

/**
 * Classe responsável pelo gerenciamento dos termos de utilização do Serviço Depósito de Cheque.
 * A aceitação é salva em um arquivo (SharedPreferences) para que o usuário só tenha que aceitar uma vez.
 */
public class DepositoChequeGerenciadorTermos {

	/**
	 * Método que verifica se os termos foram aceitos ou não
	 * 
	 * @return true, se os termos são aceitos;
	 *         false, caso contrário.
	 */
	public static boolean isTermosAceitos() {

 		// Default preferences of the application context, so the flag is the same for every screen
 		// and persists across restarts. A missing key reads as not accepted.
 		SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext());
	 
		return prefs.getBoolean(Constantes.KEY_TERMOS_ACEITOS, false);
	}

	/**
	 * Método que define se os termos são aceito ou não pelo usuário.
	 * 
	 * @param valor o valor
	 */
	public static void setTermosAceitos(boolean valor) {

		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext());
 
		 SharedPreferences.Editor editor = prefs.edit();
		 editor.putBoolean(Constantes.KEY_TERMOS_ACEITOS, valor);
		 // commit() writes synchronously, so the flag is stored before this returns. Its result is
		 // ignored.
		 editor.commit();

	}
	 
}

/*
 * Interface for the outcome of an activation step: a Dialog plus Perfil on success, or a
 * cancellation.
 */
package br.com.elnoza.integrador.account.token.previous.ativacao;

import android.app.Dialog;

import br.com.quatelio.token.Perfil;

public interface AtivacaoCallback {

	public void ativado(Dialog d, Perfil p);
	public void cancelado();
	
}

/*
 * Four notifications about a Perfil's PIN, each passing that Perfil: pinSetado, loginSucesso,
 * loginCancelado and loginEstouro.
 */
package br.com.elnoza.integrador.account.token.previous.config;

import br.com.quatelio.token.Perfil;

public interface PINCallback {
	
	public void pinSetado(Perfil p);
	
	public void loginSucesso(Perfil p);
	public void loginCancelado(Perfil p);
	public void loginEstouro(Perfil p);
	
}

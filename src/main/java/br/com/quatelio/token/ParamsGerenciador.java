package br.com.quatelio.token;

/**
 * Recebe parâmetros para configuração do comportamento do gerenciador
 * de configurações.
 */
public class ParamsGerenciador {
	
	/** Valores padrão */
	static final ParamsGerenciador padrao = new ParamsGerenciador();
	
	private boolean usuarioUnico = false;
	private boolean pinObrigatorio = true;
	
	private ParamsGerenciador() { }
	
	/** Define se um PIN é requerido para login. */
	public boolean isPinObrigatorio() {
		return this.pinObrigatorio;
	}
	
	/** Define se somente um perfil no repositório é permitido. */
	public boolean isUsuarioUnico() {
		return this.usuarioUnico;
	}
	
}

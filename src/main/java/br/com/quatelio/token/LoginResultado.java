package br.com.quatelio.token;

/**
 * Define o que ocorreu na autenticação de um perfil para acesso a um
 * token específico.
 */
public class LoginResultado {
	
	/** Estado definido de forma normal */
	public static final short OK = 0;
	/** Estado definido em caso de erro */
	public static final short ERRO = 1;
	/** Estado definido em caso de estouro do limite de tentativas */
	public static final short ESTOURO = 2;
	/** Estado para perfil sem PIN definido */
	public static final short NAO_SETADO = -1;
	
	private boolean sucesso;
	private short estado;
	private int tentativasRemanescentes;
	
	private LoginResultado(boolean sucesso, short estado, int tentativasRemanescentes) {
		this.sucesso = sucesso;
		this.estado = estado;
		this.tentativasRemanescentes = tentativasRemanescentes;
	}
	
	static LoginResultado resultadoSucesso(short estado) {
		return new LoginResultado(true, estado, 5);
	}
	
	static LoginResultado resultadoFalha(short estado, int remanescentes) {
		return new LoginResultado(false, estado, remanescentes);
	}
	
	public short getEstado() {
		return this.estado;
	}
	
	public int getTentativasRemanescentes() {
		return this.tentativasRemanescentes;
	}
	
	public boolean isSucesso() {
		return this.sucesso;
	}
	
}

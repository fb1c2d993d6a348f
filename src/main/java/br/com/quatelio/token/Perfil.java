package br.com.quatelio.token;

import java.util.Locale;

import unnamed.IdNamePair;

/**
 * Representa um perfil usado para identificação de uma configuração
 * específica de um token físico.
 */
public class Perfil implements Comparable {
	
	public String nome;
	public Configuracao configuracao;
	public IdNamePair ressinc;
	public Long idPersistencia;

	/**
	 * Construtor do perfil.<br><br>
	 * Um perfil extraído do repositório possui um nome e um identificador externo.
	 * @param idPersistencia O ID externo atribuído pela implementação de <code>Persistencia</code>.
	 * @param nome O nome do perfil como é mostrado na UI.
	 */
	public Perfil(Long idPersistencia, String nome) {
		this.nome = nome;
		this.idPersistencia = idPersistencia;
	}
	
	/**
	 * Construtor do perfil.<br><br>
	 * Um perfil recém-adicionado possui um nome e identificador nulo. A configuração
	 * é definida depois, quando a chamada a
	 * {@link GerenciadorConfig#iniciaAtivacao(Perfil, long)} for usada.
	 * @param nome O nome do perfil como é mostrado na UI.
	 */
	public Perfil(String nome) {
		this.nome = nome;
		this.idPersistencia = null;
	}
	
	//limpa o conteúdo de todos os atributos internos
	private void limpa() {
		this.nome = null;
		this.idPersistencia = null;
		this.ressinc = null;
		if (this.configuracao != null) {
			this.configuracao.setChave(null);
			this.configuracao.limpaChaveParcial();
			this.configuracao.setAjusteTemporal(0);
			this.configuracao.setAjusteTemporalInicializado(false);
		}
		this.configuracao = null;
	}
	
	private void setConfiguracao(Configuracao configuracao) {
		this.configuracao = configuracao;
	}
	
	private void setIdPersistencia(Long novoId) {
		this.idPersistencia = novoId;
	}
	
	private void setNome(String nome) {
		this.nome = nome;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public int compareTo(Object o) {
		if (o instanceof Perfil) {
			Perfil b = (Perfil) o;
			return this.nome.toLowerCase().compareTo(b.getNome().toLowerCase());
		//argumento não-Perfil
		} else {
			throw new IllegalArgumentException("Argumento deve ser uma instância da classe Perfil");
		}
		
	}
	
	public boolean equals(Object o) {
		boolean mesmo = false;
		if (o instanceof Perfil) {
			mesmo = this.nome.equalsIgnoreCase(((Perfil) o).getNome());
		}
		return mesmo;
	}
	
	/**
	 * Retorna a configuração de token física propriamente dita.
	 * @return A configuração previamente carregada.
	 */
	public Configuracao getConfiguracao() {
		return this.configuracao;
	}
	
	/**
	 * Retorna o id da implementação de armazenamento para recuperar as configurações
	 * de token guardadas.
	 * @return O identificador externo ou <code>null</code> se este objeto não foi
	 * definido por uma implementação de armazenamento ainda.
	 */
	public Long getIdPersistencia() {
		return this.idPersistencia;
	}
	
	/**
	 * Retorna o nome do perfil.
	 * @return Uma string contendo o nome exibido na UI.
	 */
	public String getNome() {
		return this.nome;
	}

	/**
	 * Recupera os dados de ressincronismo.
	 */
	public IdNamePair getRessinc() {
		return ressinc;
	}
	
	public int hashCode() {
		return this.nome.toLowerCase(Locale.US).hashCode();
	}

	/**
	 * Define se o perfil atual está ativado.<br><br>
	 * O perfil está ativado se estiver inicializado e possuir chave definida.
	 * @return <code>true</code> se o perfil estiver inicializado e com chave.
	 */
	public boolean isAtivado() {
		boolean ativado = false;
		if (isInicializado()) {
			ativado = (this.configuracao.getChave() != null);
		}
		return ativado;
	}
	
	/**
	 * Indica se a configuração deste perfil foi definida.
	 */
	public boolean isCarregado() {
		return this.configuracao != null;
	}
	
	/**
	 * Define se o perfil atual possui configuração carregada com chave parcial.
	 * @return <code>true</code> se a configuração estiver carregada e possuir
	 * chave parcial.
	 */
	public boolean isInicializado() {
		boolean incializado = false;
		if (isCarregado()) {
			incializado = (this.configuracao.getChaveParcial() != null);
		}
		return incializado;
	}
	
	/**
	 * Registra os dados de ressincronismo a serem aplicados na finalização da ativação.
	 */
	public void setRessinc(IdNamePair ressinc) {
		this.ressinc = ressinc;
	}
	
	public String toString() {
		return this.nome;
	}

}

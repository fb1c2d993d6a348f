package br.com.quatelio.token;

import br.com.quatelio.token.dados.PIN;
import br.com.quatelio.token.dados.TokensHabilitados;

import java.io.IOException;

import unnamed.CipherContext;
import unnamed.ShortBitField;

/**
 * Guarda a configuração do token física e as informações do perfil associado.
 */
public abstract class Configuracao {
	
	public long numSerie;	//número de série
	public boolean modoSimples;	//modo de exibição simples
	public boolean codigo2D;	//modo com código de barras 2D ou sem essa opção
	public boolean ajusteTemporalInicializado;	//indica se o ajuste temporal foi feito
	public byte numTransacoes;	//número de transações
	public int contador;	//contador
	public ShortBitField algoritmos; //algoritmos
	public byte[] bytesTabela;	//bytes da tabela de algoritmos
	public int parametrosInterface;	//parâmetros de interface
	public TokensHabilitados tokens;	//informações sobre tipos de token habilitados
	public PIN pin;	//dados relativos ao PIN
	public byte tempoSessao;	//tempo de sessão
	public long ajusteTemporal;	//ajuste temporal para ressincronismo
	public CipherContext chaveParcial;	//chave parcial
	public CipherContext chave;	//chave do perfil
	
	public Configuracao() { }
	
	/**
	 * Construtor básico - somente para subclasses.
	 * @param bytes bytes iniciais.
	 * @param encrypt indica se os bytes iniciais já estão criptografados.
	 * @throws IOException
	 */
	public Configuracao(byte[] bytes, boolean encrypt) throws IOException {
		if (encrypt) {
			loadEncrypted(bytes);
		} else {
			loadPlain(bytes);
		}
	}
	
	//cópia de outro objeto Configuracao
	public Configuracao(Configuracao orig) {
	}
	
	/**
	 * Carrega os dados a partir da configuração criptografada no token.
	 * @param bytes A mensagem recebida, contendo a configuração criptografada.
	 * @throws IOException 
	 */
	protected abstract void loadEncrypted(byte[] bytes) throws IOException;
	
	/**
	 * Carrega os dados a partir da personalização não criptografada.
	 * @param bytes bytes contendo os dados de personalização.
	 * @throws IOException 
	 */
	protected abstract void loadPlain(byte[] bytes) throws IOException;
	
	/**
	 * Gera uma serialização dos dados desta configuração.
	 * @return uma array de bytes representando a configuração.
	 */
	public abstract byte[] byteData();
	
	private void setParametrosInterface(int novoParametrosInterface) {
		parametrosInterface = novoParametrosInterface;
	}
	
	final PIN getPin() {
		return pin;
	}
	
	/**
	 * Remove uma chave parcial de segurança de um objeto de Configuracao.
	 */
	public final void limpaChaveParcial() {
		chaveParcial = null;
	}
	
	public final void setAjusteTemporal(long ajusteTemporal) {
		this.ajusteTemporal = ajusteTemporal;
	}
	
	public final void setChave(CipherContext chave) {
		this.chave = chave;
	}
	
	public final void setAjusteTemporalInicializado(boolean tempoInicializado) {
		this.ajusteTemporalInicializado = tempoInicializado;
	}
	
	//getters e setters 
	
	public long getAjusteTemporal() {
		return this.ajusteTemporal;
	}
	
	public ShortBitField getAlgoritmos() {
		return this.algoritmos;
	}
	
	public byte[] getBytesTabela() {
		return this.bytesTabela;
	}
	
	public CipherContext getChave() {
		return this.chave;
	}
	
	public CipherContext getChaveParcial() {
		return this.chaveParcial;
	}
	
	public int getContador() {
		return this.contador;
	}
	
	public long getNumSerie() {
		return this.numSerie;
	}
	
	public byte getNumTransacoes() {
		return this.numTransacoes;
	}
	
	public int getParametrosInterface() {
		return this.parametrosInterface;
	}
	
	/**
	 * Retorna o tempo de sessão configurado.
	 */
	public byte getTempoSessao() {
		return tempoSessao;
	}
	
	public TokensHabilitados getTokens() {
		return this.tokens;
	}
	
	/**
	 * Retorna se o objeto desta classe possui um código de barras 2D associado.
	 * @return true, se o objeto contém um código de barras associado.
	 */
	public boolean hasCodigo2D() {
		return codigo2D;
	}
	
	/**
	 * Retorna se o ajuste temporal foi inicializado.
	 */
	public boolean isAjusteTemporalInicializado() {
		return ajusteTemporalInicializado;
	}
	
	/**
	 * Retorna se a aplicação deve rodar em modo de exibição simples.
	 */
	public boolean isModoSimples() {
		return modoSimples;
	}
	
	/**
	 * Verifica se o PIN foi definido.
	 */
	public boolean isPINinicializado() {
		return pin.inicializado;
	}
	
	public void setHasCodigo2D(boolean novoHasCodigo2D) {
		this.codigo2D = novoHasCodigo2D;
	}
	
}

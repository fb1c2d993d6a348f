package br.com.quatelio.token;

import br.com.quatelio.token.ativacao.Ativador;
import br.com.quatelio.token.dados.util.JanelaUtils;
import br.com.quatelio.token.inicializador.Inicializador;
import br.com.quatelio.token.inicializador.InicializadorException;
import br.com.quatelio.token.persistencia.Persistencia;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Vector;

import sec.EaxEnvelope;
import unnamed.BlockCipher;
import unnamed.ByteUtils2;
import unnamed.CipherContext;
import unnamed.CipherUtil;
import unnamed.DecimalEncoder;
import unnamed.GhashMac;
import unnamed.IdNamePair;
import unnamed.KeyedCipher;
import unnamed.LightConfiguracao;
import unnamed.ProfileStore;
import unnamed.RijndaelCipher;
import unnamed.Sha1Digest;
import unnamed.TokenCode;
import unnamed.TokenCodeGenerator;

/**
 * Controlador de operações que envolvem múltiplos perfis, login/logout e outras
 * operações semelhantes.
 */
public class GerenciadorConfig {
	
	/** Retorno para quando o nome de perfil especificado já está em uso. */
	public static final short NOME_PERFIL_EXISTENTE = -2;
	/** Retorno para quando o nome de perfil especificado não é válido. */
	public static final short NOME_PERFIL_INVALIDO = -3;
	/** Retornado para quando o nome de perfil especificado é nulo ou vazio. */
	public static final short NOME_PERFIL_VAZIO = -1;
	/** Resultado para nomes que seguem a expressão: <pre>[A-Za-z0-9 ç]+</pre> */
	public static final short NOME_PERFIL_VALIDO = 0x0;
	private static GerenciadorConfig instancia;
	private ParamsGerenciador paramsGerenciador;
	private Ativador ativador;
	private Inicializador inicializador;
	private ProfileStore armazenamento;
	private Perfil perfilEmUso;
	
	/**
	 * Construtor. Não deve ser usado externamente, visto que este objeto
	 * é singleton.
	 * @param inicializador Implementação de Inicializador a ser usada.
	 * @param ativador Implementação de Ativador a ser usada.
	 * @param persistencia Implementação de Persistencia a ser usada.
	 * @param gerenciador Leitor de parâmetros de config. do gerenciador, pode ser <code>null</code>.
	 * @param senhaDerivativa Array de bytes contendo a senha derivativa para abrir o repositório de perfis.
	 * @throws IOException.
	 * @throws NullPointerException Se a implementação de Persistencia informada for nula.
	 */
	private GerenciadorConfig(Inicializador inicializador, Ativador ativador,
			Persistencia persistencia, ParamsGerenciador gerenciador, byte[] senhaDerivativa) throws IOException, NullPointerException {
		this.ativador = ativador;
		this.inicializador = inicializador;
		this.paramsGerenciador = (gerenciador == null ? ParamsGerenciador.padrao : gerenciador);
		if (persistencia.upgraded()) {
			upgradeConfiguracoes(persistencia, senhaDerivativa);
		}
		this.armazenamento = new ProfileStore(persistencia, senhaDerivativa);
		this.armazenamento.loadProfiles();
	}
	
	private void checkUsuarioUnico() throws RuntimeException {
		if (this.paramsGerenciador.isUsuarioUnico() && this.armazenamento.profilesById.size() > 0) {
			throw new RuntimeException(CipherUtil.decrypt(""));
		}
	}
	
	//seleciona perfil e atualiza o estado persistido do perfil
	private void selecionaPerfil(Perfil perfil) {
		if (perfil.getConfiguracao().getPin().tentativas != 0) {
			perfil.getConfiguracao().getPin().tentativas = 0;
			this.armazenamento.saveProfile(perfil);
		}
		this.perfilEmUso = perfil;
	}
	
	private static void upgradeConfiguracoes(Persistencia persistencia, byte[] senhaDerivativa) throws IOException {
		String[] nomes = persistencia.perfis();
		for (int i = 0; i < nomes.length; i++) {
			String nome = nomes[i];
			Perfil perfil = new Perfil(nome);
			Persistencia.LoadResult resultado = persistencia.carregar(perfil, senhaDerivativa);
			Configuracao configAntiga = resultado.getConfiguracao();
			
			//converter somente se perfil tiver PIN
			if (!configAntiga.isPINinicializado()) {
				persistencia.del(perfil);
			} else {
				perfil.configuracao = configAntiga;
				perfil.idPersistencia = resultado.getId();
				Configuracao config = perfil.getConfiguracao();
				
				//converte a configuração e cifra a chave com o PIN
				Configuracao mudada = new LightConfiguracao(config);
				int pin = config.getPin().valor;
				cifraChave(mudada.getChave(), derivaChaveDoPin(pin));
				perfil.configuracao = mudada;
				
				//gravar no armazenamento
				persistencia.salvar(perfil, senhaDerivativa);
			}
		}
		persistencia.resetUpgrade();
	}
	
	//cifra a chave com a chave derivada do PIN
	private static boolean cifraChave(CipherContext chave, byte[] derivativa) {
		byte[] seed = new byte[96];
		byte[] iv = new byte[16];
		
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(seed);
		rand.nextBytes(iv);
		
		byte[] saida = new byte[160];
		EaxEnvelope.sealMessage(chave.getKey(), saida, derivativa, seed, iv);
		chave.setSealedKey(saida);
		
		return true;
	}
	
	private static boolean aplicaAjusteTemporal(Perfil perfil, long ajusteTemporal) {
		boolean result = false;
		
		Configuracao config = perfil.getConfiguracao();
		config.setAjusteTemporal(ajusteTemporal);
		config.setAjusteTemporalInicializado(ajusteTemporal != 0);
		result = true;
		
		return result;
	}
	
	private static byte[] derivaChaveDoPin(int pin) {
		byte[] inV = new byte[4];
		ByteUtils2.writeInt(inV, 0, pin);
		
		Sha1Digest digestor = new Sha1Digest();
		digestor.update(inV, 0, 4);
		byte[] saida = new byte[Sha1Digest.DIGEST_LENGTH];
		digestor.digest(saida);
		
		byte[] chave = new byte[16];
		System.arraycopy(saida, 0, chave, 0, 16);
		return chave;
	}
	
	//decifra a chave com a chave derivada do PIN
	private static boolean decifraChave(CipherContext chave, byte[] chaveDoPin) {
		boolean ok = false;
		
		byte[] chaveEmClaro = new byte[32];
		if (EaxEnvelope.open(chave.getSealedKey(), chaveEmClaro, chaveDoPin)) {
			chave.setKey(chaveEmClaro);
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Cria este objeto pela primeira vez ou retorna a instância previamente criada.
	 * Equivalente a: {@code GerenciadorConfig.build(inicializador, ativador, persistencia, null, senhaDerivativa)}.<br><br>
	 * Depois da primeira chamada, para recuperar a instância deve ser usado {@link #current()}.
	 * As chamadas subsequentes a essa função retornam a instância já criada.
	 * @see br.com.quatelio.token.inicializador.Inicializador
	 * @see br.com.quatelio.token.ativacao.Ativador
	 * @see Persistencia
	 * @return uma instância válida para prosseguir com operações relativas ao token.
	 * @throws IOException 
	 * @throws NullPointerException 
	 */
	public static GerenciadorConfig build(Inicializador inicializador, Ativador ativador,
			Persistencia persistencia, byte[] senhaDerivativa) throws IOException, NullPointerException {
		return build(inicializador, ativador, persistencia, null, senhaDerivativa);
	}
	
	/**
	 * Equivalente a {@link #build(Inicializador, Ativador, Persistencia, byte[])}, com os parâmetros
	 * de comportamento lidos de um objeto {@link ParamsGerenciador}.
	 * Os parâmetros só têm efeito na chamada que cria a instância; chamadas subsequentes
	 * retornam a instância já criada.
	 * @param inicializador
	 * @param ativador
	 * @param persistencia
	 * @param gerenciador
	 * @param senhaDerivativa
	 * @return
	 * @throws IOException
	 * @throws NullPointerException
	 */
	public static GerenciadorConfig build(Inicializador inicializador, Ativador ativador,
			Persistencia persistencia, ParamsGerenciador gerenciador, byte[] senhaDerivativa) throws IOException, NullPointerException {
		boolean constroi = false;
		if (instancia == null) {
			constroi = true;
		}
		if (constroi) {
			instancia = new GerenciadorConfig(inicializador, ativador, persistencia, gerenciador, senhaDerivativa);
		}
		return instancia;
	}

	/**
	 * Retorna a instância atual, se <code>build()</code> já foi chamado.
	 * @return a instância ou <code>null</code> se <code>build()</code> não foi chamado
	 * ainda.
	 */
	public static GerenciadorConfig current() {
		return instancia;
	}
	
	public boolean addBloco(String blocoInicializacao) {
		boolean valido = false;
		if (TokenCode.isValid(blocoInicializacao)) {
			//verifica se o bloco recebido tem uma assinatura válida
			TokenCode codigo = new TokenCode(blocoInicializacao);
			KeyedCipher cifrador = new KeyedCipher();
			byte[] bEntrada = KeyedCipher.toMarkedBytes(codigo.prefix);
			
			RijndaelCipher cifra = new RijndaelCipher();
			cifra.init(cifrador.key, cifrador.key.length, BlockCipher.FLAG_ENCRYPT);
			
			byte[] sufixo = new byte[16];
			GhashMac autenticador = new GhashMac(cifra);
			autenticador.reset();
			autenticador.update(bEntrada, bEntrada.length);
			autenticador.getTag(sufixo, sufixo.length);
			
			String sDec = DecimalEncoder.toDecimal(sufixo, 2);
			if (sDec.equals(codigo.suffix)) {
				valido = this.ativador.adicionaBloco(codigo);
			}
		}
		return valido;
	}
	
	public void atualizaCodigo2D(Perfil perfil, boolean codigoBarras2D) {
		if (perfil == null) {
			throw new NullPointerException("Perfil nulo.");
		}
		perfil.getConfiguracao().setHasCodigo2D(codigoBarras2D);
		this.armazenamento.saveProfile(perfil);
	}
	
	public int blocosFaltantes() {
		return this.ativador.blocosFaltantes();
	}
	
	public void cancelaAtivacao() {
		this.ativador.cancela();
	}
	
	protected Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
	public Perfil criaPerfil(String nome) throws RuntimeException {
		//checa se o nome é válido ou não
		checkUsuarioUnico();
		Perfil perfil = null;
		if (nomePerfilValido(nome) == NOME_PERFIL_VALIDO) {
			perfil = new Perfil(nome);
		}
		return perfil;
	}
	
	public boolean excluiPerfil(Perfil perfil) {
		boolean ok = false;
		if (!perfil.equals(this.perfilEmUso)) {
			Long id = perfil.getIdPersistencia();
			String nome = perfil.getNome();
			ok = this.armazenamento.persistence.del(perfil);
			if (ok) {
				this.armazenamento.profilesById.remove(id);
				this.armazenamento.keysById.remove(id);
				this.armazenamento.profilesByName.remove(nome);
			}
			//zerar o que é confidencial
			perfil.nome = null;
			perfil.idPersistencia = null;
			perfil.ressinc = null;
			if (perfil.configuracao != null) {
				perfil.configuracao.setChave(null);
				perfil.configuracao.limpaChaveParcial();
				perfil.configuracao.setAjusteTemporal(0);
				perfil.configuracao.setAjusteTemporalInicializado(false);
			}
			perfil.configuracao = null;
		}
		return ok;
	}
	
	/**
	 * Finaliza o processo de ativação, atribuindo a chave ativada ao perfil
	 * e aplicando o ressincronismo pendente, se houver.
	 */
	public void finalizaAtivacao() {
		CipherContext ativado = this.ativador.getChaveAtivada();
		Perfil perfil = this.ativador.getPerfil();
		perfil.getConfiguracao().setChave(ativado);
		
		//ressincroniza
		IdNamePair ressinc = perfil.getRessinc();
		if (ressinc != null) {
			long ajuste = System.currentTimeMillis() - ressinc.id;
			ressincroniza(perfil, ressinc.name, ajuste);
		}
		perfil.setRessinc(null);
	}
	
	public ParamsGerenciador getParams() {
		return this.paramsGerenciador;
	}
	
	public Perfil getPerfil(String nomePerfil) {
		return (Perfil) this.armazenamento.profilesByName.get(nomePerfil);
	}
	
	public Perfil getPerfilEmUso() {
		return this.perfilEmUso;
	}
	
	/**
	 * Retorna os perfis, independente de possuírem PIN configurado.
	 */
	public Perfil[] getPerfis() {
		return this.armazenamento.sortedProfiles();
	}
	
	public Perfil[] getPerfisComPIN() {
		Perfil[] perfis = getPerfis();
		Vector<Perfil> tmp = new Vector<Perfil>();
		for (int i = 0; i < perfis.length; i++) {
			if (perfis[i].getConfiguracao().getPin().inicializado) {
				tmp.addElement(perfis[i]);
			}
		}
		perfis = new Perfil[tmp.size()];
		for (int i = 0; i < tmp.size(); i++) {
			perfis[i] = tmp.elementAt(i);
		}
		return perfis;
	}
	
	/**
	 * Carrega a configuração do perfil pelo inicializador e inicia a ativação,
	 * se nenhum perfil existente possuir o mesmo número de série.
	 * @param perfil O perfil a ser ativado. Não pode ser
	 * <code>null</code>.
	 * @param idPersistencia Valor repassado ao inicializador.
	 * @return <code>true</code> se a ativação foi iniciada.
	 * @throws IOException 
	 * @throws InicializadorException 
	 * @throws RuntimeException 
	 */
	public boolean iniciaAtivacao(Perfil perfil, long idPersistencia) throws IOException, InicializadorException, RuntimeException {
		boolean ok = false;
		
		checkUsuarioUnico();
		
		//não prossegue se o núm. de série já estiver em uso por outro perfil
		Configuracao config = this.inicializador.load(perfil, idPersistencia);
		Perfil[] perfisExistentes = this.armazenamento.sortedProfiles();
		boolean existeMesmoSerie = false;
		int i = 0;
		for (i = 0; i < perfisExistentes.length; i++) {
			if (perfisExistentes[i].getConfiguracao().getNumSerie() == config.getNumSerie()) {
				existeMesmoSerie = true;
				break;
			}
		}
		if (!existeMesmoSerie) {
			perfil.configuracao = config;
			this.ativador.inicia(perfil);
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Verifica se o gerenciador de inicialização está disponível.
	 * @return <code>true</code> se o inicializador estiver disponível.
	 */
	public boolean inicializacaoDisponivel() {
		boolean disponivel = false;
		try {
			disponivel = this.inicializador.disponivel();
		} catch (IOException exc) {
			//em caso de erro, considera indisponível
		}
		return disponivel;
	}
	
	public LoginResultado login(int pin, Perfil perfil) {
		LoginResultado resultado = null;
		if (perfil != null) {
			logout();
			
			//perfil sem PIN
			if (!perfil.getConfiguracao().getPin().inicializado) {
				//se o PIN for obrigatório, o login não deve ser feito
				if (this.paramsGerenciador.isPinObrigatorio()) {
					resultado = LoginResultado.resultadoFalha(LoginResultado.NAO_SETADO, 5);
				} else {
					perfil.getConfiguracao().setChave(this.armazenamento.keyFor(perfil.getIdPersistencia()));
					selecionaPerfil(perfil);
					resultado = LoginResultado.resultadoSucesso(LoginResultado.NAO_SETADO);
				}
			//perfil com PIN
			} else {
				byte numTentativas = perfil.getConfiguracao().getPin().tentativas;
				CipherContext chaveAtual = this.armazenamento.keyFor(perfil.getIdPersistencia());
				perfil.getConfiguracao().setChave(chaveAtual);
				
				CipherContext chave = perfil.getConfiguracao().getChave();
				byte[] chaveDoPin = derivaChaveDoPin(pin);
				byte[] chaveEmClaro = new byte[32];
				
				boolean ok = false;
				if (EaxEnvelope.open(chave.getSealedKey(), chaveEmClaro, chaveDoPin)) {
					chave.setKey(chaveEmClaro);
					ok = true;
				}
				
				//os valores passados de saída indicam estado de login
				if (ok) {
					selecionaPerfil(perfil);
					resultado = LoginResultado.resultadoSucesso(LoginResultado.OK);
				} else {
					numTentativas = (byte) (numTentativas + 1);
					final int MAX_TENTATIVAS = 5;
					final int remanescentes = MAX_TENTATIVAS - numTentativas;
					if (remanescentes <= 0) {
						logout();
						excluiPerfil(perfil);
						resultado = LoginResultado.resultadoFalha(LoginResultado.ESTOURO, 0);
					} else {
						perfil.getConfiguracao().getPin().tentativas = numTentativas;
						this.armazenamento.saveProfile(perfil);
						resultado = LoginResultado.resultadoFalha(LoginResultado.ERRO, remanescentes);
					}
				}
			}
		} else {
			throw new NullPointerException(CipherUtil.decrypt(""));
		}
		return resultado;
	}
	
	/**
	 * Faz login no perfil especificado sem informar PIN.
	 * @param perfil O perfil a ser selecionado.
	 * @return o resultado do login.
	 * @throws IllegalStateException se o PIN é obrigatório.
	 */
	public LoginResultado loginSemPIN(Perfil perfil) {
		if (this.paramsGerenciador.isPinObrigatorio()) {
			throw new IllegalStateException(CipherUtil.decrypt(""));
		}
		return login(-1, perfil);
	}
	
	/**
	 * Submete o perfil atualmente selecionado para o estado de não-logado.  
	 * Faz um reset das chaves próprias ao perfil atual.
	 * @return
	 */
	public boolean logout() {
		boolean ok = false;
		if (this.perfilEmUso != null) {
			this.perfilEmUso.getConfiguracao().getChave().setKey(null);
			this.perfilEmUso.getConfiguracao().setChave(null);
			this.perfilEmUso = null;
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Verifica se o nome de perfil especificado está disponível, retornando
	 * <code>true</code> se isso ocorre.
	 * @param nome Nome para checar.
	 */
	public boolean nomePerfilDisponivel(String nome) {
		return !this.armazenamento.profilesByName.containsKey(nome);
	}
	
	/**
	 * "Lint" rudimentar para nomes de perfis.<br><br>
	 * A expressão lógica é: {@code [A-Za-z0-9 ç]+}.
	 * @param nome O nome para checar.
	 * @return
	 */
	public short nomePerfilValido(String nome) {
		short resultado = NOME_PERFIL_VALIDO;
		if (nome == null || nome.length() == 0) {
			resultado = NOME_PERFIL_VAZIO;
		} else if (!nomePerfilDisponivel(nome)) {
			resultado = NOME_PERFIL_EXISTENTE;
		} else {
			//expressão [A-Za-z0-9 ç]+ - evitar buscar em vetor por letras
			char[] caracteres = nome.toCharArray();
			for (int i = 0; i < caracteres.length; i++) {
				boolean minusc = (97 <= caracteres[i]) && (caracteres[i] <= 122);
				boolean maiusc = (65 <= caracteres[i]) && (caracteres[i] <= 90);
				boolean num = (48 <= caracteres[i]) && (caracteres[i] <= 57);
				boolean espaco = (caracteres[i] == 32);
				boolean cedilha = (caracteres[i] == 231);
				if (!(minusc || maiusc || num || espaco || cedilha)) {
					resultado = NOME_PERFIL_INVALIDO;
					break;
				}
			}
		}
		
		return resultado;
	}
	
	/**
	 * Checa se o código de inicialização tem 10 dígitos.
	 */
	public boolean numInicializacaoValido(String num) {
		boolean valido = false;
		if (num.length() == 10) {
			char[] chars = num.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] < '0' || chars[i] > '9') {
					return false;
				}
			}
			valido = true;
		}
		return valido;
	}
	
	public boolean renomeaPerfil(Perfil perfil, String novoNome) {
		boolean ok = false;
		if (perfil != null) {
			if (nomePerfilValido(novoNome) == NOME_PERFIL_VALIDO) {
				ok = this.armazenamento.renameProfile(perfil, novoNome);
			}
		} else {
			throw new NullPointerException(CipherUtil.decrypt(""));
		}
		return ok;
	}
	
	/**
	 * Ressincroniza o perfil especificado, sem ajuste adicional de tempo.
	 * @param perfil
	 * @param codigoTimestamp String com <b>um</b> código de tempo.
	 * @return true caso o timestamp seja aceito para o perfil, false caso contrário.
	 * 
	 */
	public boolean ressincroniza(Perfil perfil, String codigoTimestamp) {
		return ressincroniza(perfil, codigoTimestamp, 0);
	}
	
	/**
	 * Ressincroniza o perfil especificado.
	 * @see #ressincroniza(Perfil, String)
	 * @param perfil
	 * @param codigoTimestamp String com <b>um</b> código de tempo.
	 * @param tempoAtualSistema tempo somado ao ajuste calculado a partir do código.
	 * @return true caso o timestamp seja aceito para o perfil, false caso contrário.
	 */
	public boolean ressincroniza(Perfil perfil, String codigoTimestamp, long tempoAtualSistema) {
		boolean ressincronizado = false;
		try {
			int ts = Integer.parseInt(codigoTimestamp);
			if (ts != 0) {
				long novoAjuste = tempoAtualSistema;
				novoAjuste += JanelaUtils.calculaJanela(TokenCodeGenerator.generateCode(perfil.getConfiguracao().getChave(), ts, true));
				ressincronizado = aplicaAjusteTemporal(perfil, novoAjuste);
				//perfil em ativação ainda não está gravado: a troca de PIN o grava
				if (perfil.getIdPersistencia() != null) {
					this.armazenamento.saveProfile(perfil);
				}
			}
		} catch (NumberFormatException exc) {
			//não faz nada: perfil não modificado, timestamp incorreto
		}
		return ressincronizado;
	}
	
	/**
	 * Ressincroniza usando o perfil em uso atualmente.
	 * @param codigoTimestamp String com <b>um</b> código de tempo.
	 * @return true caso o timestamp seja aceito para o perfil, false caso contrário.
	 */
	public boolean ressincroniza(String codigoTimestamp) {
		return ressincroniza(this.perfilEmUso, codigoTimestamp);
	}
	
	public void trocaPIN(int novoPIN, boolean comPin) {
		if (this.perfilEmUso != null) {
			trocaPINcomLogin(novoPIN, comPin, this.perfilEmUso);
		} else {
			throw new IllegalStateException(CipherUtil.decrypt(""));
		}
	}
	
	public void trocaPINcomLogin(int novoPin, boolean comPin, Perfil perfil) {
		if (perfil == null) {
			throw new IllegalArgumentException(CipherUtil.decrypt(""));
		}
		//não permitir "esquecer" o PIN
		if (this.paramsGerenciador.isPinObrigatorio() && !comPin) {
			throw new RuntimeException(CipherUtil.decrypt(""));
		}
		//evitar trocar o PIN a partir de um perfil não autenticado
		Configuracao c = perfil.getConfiguracao();
		if (c.getPin().inicializado && perfil != this.perfilEmUso) {
			throw new RuntimeException(CipherUtil.decrypt(""));
		}
		
		cifraChave(perfil.getConfiguracao().getChave(), derivaChaveDoPin(novoPin));
		c.getPin().inicializado = comPin;
		this.armazenamento.saveProfile(perfil);
		if (!perfil.equals(this.perfilEmUso)) {
			selecionaPerfil(perfil);
		}
	}

	/**
	 * Atualiza as configurações do perfil atual para remover a informação de tempo e re-sincronismo.
	 */
	public void zeraRessincronismo() {
		aplicaAjusteTemporal(this.perfilEmUso, 0);
		this.armazenamento.saveProfile(this.perfilEmUso);
	}
	
}

package br.com.quatelio.token.persistencia;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.Perfil;

import java.io.IOException;

/**
 * Interface para salvar as configuracoes do token.
 * @see Perfil
 * @see Configuracao
 */
public interface Persistencia {
	/**
	 * Pairs the row id with the decoded configuration; either can be null when no stored profile
	 * matched or its data did not decrypt.
	 */
	public final static class LoadResult {
		protected Long id;
		protected Configuracao configuracao;

		public LoadResult(final Long id, final Configuracao configuracao) {
			this.id = id;
			this.configuracao = configuracao;
		}

		public final Configuracao getConfiguracao() {
			return configuracao;
		}

		public final Long getId() {
			return id;
		}
	}

	/**
	 * Carries the id together with the outcome; check getSuccess before relying on the id.
	 */
	public final static class SaveResult {
		protected Long id;
		protected boolean success;

		public SaveResult(final Long id, final boolean success) {
			this.id = id;
			this.success = success;
		}

		public final Long getId() {
			return id;
		}

		public final boolean getSuccess() {
			return success;
		}

	}

	LoadResult carregar(Perfil perfil, byte[] key) throws IOException;

	boolean del(Perfil perfil);

	String[] perfis();

	boolean renomear(Perfil perfil, String nome, byte[] key);

	/**
	 * Utilizado para manter o estado de armazenamento offline.
	 */
	void resetUpgrade();

	SaveResult salvar(Perfil perfil, byte[] key);

	/**
	 * Utilizado para manter o estado de armazenamento offline. Indica se
	 * ocorreu a mudanca de versao do armazenamento.
	 */
	boolean upgraded();

}

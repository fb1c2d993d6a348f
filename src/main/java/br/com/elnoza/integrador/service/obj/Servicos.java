package br.com.elnoza.integrador.service.obj;

import br.com.elnoza.integrador.R;

public class Servicos {

	/** Id númerico do servico */
	private int servico_id;

	/**
	 * identificador númerico da agência. O id associa a agência ao servico
	 */
	private int agencia_id;

	/** nome do servico */
	private String nome;

	public Servicos(int servico_id, int agencia_id, String nome) {
		this.servico_id = servico_id;
		this.agencia_id = agencia_id;
		this.nome = nome;
	}

	/**
	 * Retorna o id númerico do servico
	 *
	 * @return servico_Id númerico do servico
	 */
	public int getServico_id() {
		return servico_id;
	}

	/**
	 * Define/Atualiza o id númerico do servico
	 *
	 * @param servico_id númerico do servico
	 */
	public void setServico_id(int servico_id) {
		this.servico_id = servico_id;
	}

	/**
	 * Retorna o identificador númerico da agencia. O id associa a agência ao
	 * servico
	 *
	 * @return agencia_id identificador númerico da agencia
	 */
	public int getAgencia_id() {
		return agencia_id;
	}

	/**
	 * Define/Atualiza o identificador númerico da agencia. O id associa a
	 * agência ao servico
	 *
	 * @param agencia_id
	 */
	public void setAgencia_id(int agencia_id) {
		this.agencia_id = agencia_id;
	}

	/**
	 * Retorna o nome do servico em forma de String
	 *
	 * @return nome nome do servico
	 */
	public String getNome() {
		return this.nome;
	}

	/**
	 * Define/Atualiza o nome do servico em forma de String
	 *
	 * @param nome
	 */
	public void setNome(String nome) {
		this.nome = nome;
	}

	/**
	 * Maps a service id to its icon. Ids 3, 14 and 46 share one icon, as do 7 and 16, and 10 and
	 * 19. Any other id returns 0, which Android never assigns to a resource, so callers must check
	 * for 0 before using the result as an image.
	 */
	public int getResourceImage() {
		int resourceId = 0;

		switch (servico_id) {
		case 1:
			resourceId = R.mipmap.ic_deficient;
			break;
		case 2:
			resourceId = R.mipmap.ic_visual;
			break;
		case 3:
		case 14:
		case 46:
			resourceId = R.mipmap.ic_biometrics;
			break;
		case 4:
			resourceId = R.mipmap.ic_cambio;
			break;
		case 5:
			resourceId = R.mipmap.ic_nikkei;
			break;
		case 6:
			resourceId = R.mipmap.ic_deposit;
			break;
		case 7:
		case 16:
			resourceId = R.mipmap.ic_contactless;
			break;
		case 8:
			resourceId = R.mipmap.ic_selfservice;
			break;
		case 9:
			resourceId = R.mipmap.ic_validacao_chip;
			break;
		case 10:
		case 19:
			resourceId = R.mipmap.ic_drivethru;
			break;
		case 11:
			resourceId = R.mipmap.ic_apl;
			break;
		}
		return resourceId;
	}
}

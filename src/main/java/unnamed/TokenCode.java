package unnamed;

/**
 * Representa um código de 8 caracteres, dividido em prefixo e sufixo verificador.
 */
public final class TokenCode {

	/** tamanho total do código */
	public static final int TOTAL_LENGTH = 8;
	
	/** tamanho do prefixo do código */
	public static final int PREFIX_LENGTH = 6;
	
	/** tamanho do sufixo do código */
	public static final int SUFFIX_LENGTH = 2;
	
	/** prefixo do código - PREFIX_LENGTH (6) caracteres */
	public String prefix;
	
	/** 
	 * sufixo do código - SUFFIX_LENGTH (2) caracteres verificadores,
	 * conferidos a partir do prefixo.
	 */
	public String suffix;

	/**
	 * Cria um TokenCode a partir de um String. Se o String não 
	 * possui o tamanho esperado, uma exceção é lançada: 
	 * IndexOutOfBoundsException.
	 *
	 * @param tokenStr	código como String.
	 */
	public TokenCode(final String tokenStr) {
		if (!isValid(tokenStr)) {
			throw new IndexOutOfBoundsException("Tamanho inválido");
		} else {
			// o primeiro split (PREFIX_LENGTH caracteres)
			this.prefix = tokenStr.substring(0, PREFIX_LENGTH);

			// o segundo split (SUFFIX_LENGTH caracteres)
			this.suffix = tokenStr.substring(PREFIX_LENGTH);
		}
	}

	/** 
	 * Testa se o código satisfaz o formato esperado, ou seja, é um 
	 * String com o tamanho correto. 
	 * @param code	código em String a testar
	 */
	public static boolean isValid(final String code) {
		return ((code != null) && (code.length() == TokenCode.TOTAL_LENGTH));
	}

	/**
	 * Retorna o prefixo do código - PREFIX_LENGTH (6) caracteres.
	 */
	private String getPrefix() {
		return this.prefix;
	}

	/**
	 * Retorna o sufixo verificador - SUFFIX_LENGTH (2) caracteres.
	 */
	private String getSuffix() {
		return this.suffix;
	}
}

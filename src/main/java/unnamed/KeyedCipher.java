package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Calcula e verifica códigos de autenticação a partir de uma chave
 * de 16 bytes mantida pela própria instância.
 */
public final class KeyedCipher {

	/**
	 * Byte colocado no início dos bytes de uma string.
	 * Configurado como -1 (0xFF, FF hexadecimal). 
	 */
	private static final byte PREFIX_MARKER = (byte) 0xFF;

	/** tamanho do bloco em bytes */ 
	private static final int BLOCK_SIZE = 16;

	/** byte informando que se trata de uma string no formato 1 */
	private static final byte FORMAT_ONE = 0x01;

	/** byte informando que se trata de uma string no formato 2 */
	@SuppressWarnings("unused")
    private static final byte FORMAT_TWO = 0x02;

	/** chave para a cifra */
	public byte[] key = new byte[BLOCK_SIZE];

	/**
	 * Cria um cifra com a chave a ser definida posteriormente.
	 */
	public KeyedCipher() {
		super();
	}

	/**
	 * Cria uma cifra com uma a chave dada.
	 * @param initKey	chave para a cifra. Deve 
	 * possuir pelo menos BLOCK_SIZE (16) bytes.
	 */
	private KeyedCipher(final byte[] initKey) { 
		super();
		System.arraycopy(initKey, 0, this.key, 0, BLOCK_SIZE);
	}

	/**
	 * Calcula o código verificador de uma string.
	 */
	public String encryptString(final String plainUTFstring) {
		final byte[] cleartext = toMarkedBytes(plainUTFstring);

		// calcula o código de autenticação de cleartext
		RijndaelCipher cipher = new RijndaelCipher(); 
		cipher.init(this.key, this.key.length, BlockCipher.FLAG_ENCRYPT);
		byte[] tag = new byte[BLOCK_SIZE];
		GhashMac mac = new GhashMac(cipher);
		mac.reset();
		mac.update(cleartext, cleartext.length);
		mac.getTag(tag, tag.length);
		return DecimalEncoder.toDecimal(tag, 2);
	}

	/**
	 * Define a chave da cifra.
	 * @param newKey	nova chave para a cifra
	 */
	@SuppressWarnings("unused")
    private void setKey(final byte[] newKey) {
		this.key = newKey;
	}

	/**
	 * Verifica se o sufixo do TokenCode corresponde ao código
	 * calculado a partir do seu prefixo com a chave definida.
	 * @param code código a verificar
	 */
	private boolean verify(final TokenCode code) {
		final byte[] cleartext = toMarkedBytes(code.prefix);

		// calcula o código de autenticação de cleartext
		RijndaelCipher cipher = new RijndaelCipher(); 
		cipher.init(this.key, this.key.length, BlockCipher.FLAG_ENCRYPT);
		byte[] tag = new byte[BLOCK_SIZE];
		GhashMac mac = new GhashMac(cipher);
		mac.reset();
		mac.update(cleartext, cleartext.length);
		mac.getTag(tag, tag.length);
		String result = DecimalEncoder.toDecimal(tag, 2);

		return result.equals(code.suffix);
	}

	/**
	 * Acessa a chave utilizada pela cifra.
	 * @return a própria chave utilizada pela cifra
	 */
	private byte[] getKey() {
		return this.key;
	}

	/**
	 * Converte um String Java no vetor de bytes correspondente
	 * em UTF-8, precedido pelo byte PREFIX_MARKER.
	 * @param value	String a converter
	 * @return vetor de bytes correspondente à string, ou null se UTF-8
	 * não é suportado
	 */
	public static byte[] toMarkedBytes(final String value) {
		byte[] retorno;
		try {
			final byte[] temp = value.getBytes("UTF-8");
			retorno = new byte[temp.length + 1];
			System.arraycopy(temp, 0, retorno, 1, temp.length);
			retorno[0] = PREFIX_MARKER;
		} catch (final UnsupportedEncodingException ue) {
			retorno = null;
		}

		return retorno;
	}

	/**
	 * Calcula o código de autenticação de 16 bytes dos dados com a chave.
	 * @param cleartext dados a autenticar
	 * @return código de 16 bytes
	 */
	private byte[] encryptBytes(final byte[] cleartext) {
		RijndaelCipher cipher = new RijndaelCipher(); 
		cipher.init(this.key, this.key.length, BlockCipher.FLAG_ENCRYPT);
		byte[] result = new byte[BLOCK_SIZE];
		GhashMac mac = new GhashMac(cipher);
		mac.reset();
		mac.update(cleartext, cleartext.length);
		mac.getTag(result, result.length);
		return result;
	}
}

package sec;

/**
 * <b>BlockCipher</b> abstracts the public entry points to an operational
 * block cipher.
 *
 */
public interface BlockCipher {
	/**
	 * Constants used to indicate what operations to prepare for.
	 */
	public static final short FLAG_PREPARE_ENCRYPT = 1;
	public static final short FLAG_PREPARE_DECRYPT = 2;
	public static final short FLAG_PREPARE_BOTH = 3;

	/**
	 * Returns the block size in bits.
	 */
	public int getBlockSize(  );

	/**
	 * Pass key to cipher.
	 * Resets the cipher and expands the user key into buffer.
	 * @param key
	 *            The user-key to use.
	 * @param size
	 *            The key size.
	 * @param flags
	 *            Which operations to prepare for.
	 */
	public void init( byte[] key, int size, short flags );

	/**
	 * Operates on the block provided in the <i>in</i> parameter and
	 * places the result in <i>out</i>. Both parameters are arrays of int.
	 * @param out
	 *            The output block.
	 * @param in
	 *            The input block.
	 */
	public void encryptBlock( final int[] out, final int[] in );

	/**
	 * Returns the size in bytes of the input block required by this transform.
	 */
	public int getBlockLength(  );

	/**
	  * Operates on the block provided in the <i>in</i> parameter and
	  * places the result in <i>out</i>. Both parameters are arrays of int.
	  *
	  * @param in
	  *            The input block.
	  * @param out
	  *            The output block.
	  */
	public void decryptBlock( final int[] in, final int[] out );

	/**
	  * Returns the size of the key material used.
	  */
	public int getKeySize(  );
}

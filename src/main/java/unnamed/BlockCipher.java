/*
 * Declares a block cipher contract: init takes a key, its length and direction flags, where
 * FLAG_BOTH sets both bits, and then int-array blocks are transformed.
 */
package unnamed;

public interface BlockCipher {
   public static final short FLAG_ENCRYPT = 1;
   public static final short FLAG_DECRYPT = 2;
   public static final short FLAG_BOTH = 3;

   int getBlockSizeBits();

   void init(byte[] key, int keyLength, short direction);

   void encryptBlock(int[] out, int[] in);

   void decryptBlock(int[] in, int[] out);

   int getBlockSize();

   int getKeySize();
}

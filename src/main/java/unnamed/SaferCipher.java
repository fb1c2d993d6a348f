/*
 * Implements a cipher on 3-byte blocks. setKey spreads a key of 12 to 150 bytes over a three-row
 * byte grid and, over six passes of substitution, row shuffling and column mixing, derives 10 *
 * blocks + 1 three-byte round keys; with invert set, it reverses their order and applies the
 * pseudo-Hadamard step to the inner ones. encryptBlock XORs the first key, then repeats
 * substitution, pseudo-Hadamard mixing and key XOR, finishing with a substitution and the last
 * key. The lookup tables are static and built once from EMPTY_KEY, while round keys belong to each
 * instance, so setKey must run before encryptBlock.
 */
package unnamed;

public final class SaferCipher {
   /**
    * Packed substitution bytes, two per entry: the even index takes the high byte of the low 16
    * bits.
    */
   private static final int[] EMPTY_KEY = sec.SaferCipher.emptyKeyTable;
   /**
    * Largest block count setKey accepts; 25 blocks of 6 bytes give MAX_KEY_LENGTH.
    */
   public static final int MAX_KEY_BLOCKS = 25;
   public static final int MAX_KEY_LENGTH = 150;
   public static final boolean USE_CHECKS = false;
   public static final boolean USE_SHUFFLE = true;
   /**
    * expTable substitutes bytes, doubleTable doubles in a byte field reduced by 333, and mixTable
    * composes doublings for mixRows.
    */
   private static byte[] expTable = new byte[256];
   private static byte[] doubleTable = new byte[256];
   private static byte[] mixTable = new byte[256];
   /**
    * roundCount + 1 three-byte keys: index 0 is XORed before the first round and the last one
    * finishes the block.
    */
   private byte[][] roundKeys;
   /**
    * 10 per 6-byte key block, so 20 to 250.
    */
   private int roundCount;

   /**
    * Changes only the first three bytes of block.
    */
   private static final void xorBlock(byte[] block, byte[] key) {
      block[0] ^= key[0];
      block[1] ^= key[1];
      block[2] ^= key[2];
   }

   /**
    * Walks rows 1 and 2 through cycles of column positions for 2 * blocks steps: a row 1 slot
    * takes the byte blocks - 1 columns ahead and a row 2 slot the byte one column behind, both
    * modulo 2 * blocks, and the saved column-0 bytes go where each walk stops.
    */
   private static final void shuffleRows(byte[][] rows, int blocks) {
      int count = 0;
      byte first1 = rows[1][0];
      byte first2 = rows[2][0];
      int pos2 = 0;
      int pos1 = 0;

      while(count < 2 * blocks) {
         int next1 = (pos1 + blocks - 1) % (2 * blocks);
         rows[1][pos1] = rows[1][next1];
         int next2 = (2 * blocks + pos2 - 1) % (2 * blocks);
         rows[2][pos2] = rows[2][next2];
         ++count;
         pos2 = next2;
         pos1 = next1;
      }

      rows[1][pos1] = first1;
      rows[2][pos2] = first2;
   }

   /**
    * The mask turns each signed byte into a 0..255 index.
    */
   private static final void substituteBytes(byte[] block) {
      block[0] = expTable[block[0] & 255];
      block[1] = expTable[block[1] & 255];
      block[2] = expTable[block[2] & 255];
   }

   /**
    * XORs one mixTable value, chosen by the XOR of a column's three bytes, into all three bytes of
    * that column.
    */
   private static final void mixRows(byte[][] rows, int blocks) {
      for(int column = 0; column < 2 * blocks; ++column) {
         byte mix = mixTable[(rows[0][column] ^ rows[1][column] ^ rows[2][column]) & 255];
         rows[0][column] ^= mix;
         rows[1][column] ^= mix;
         rows[2][column] ^= mix;
      }

   }

   /**
    * With f = double(b0 ^ b1 ^ b2) and g = double(f), XORs f, g and f ^ g into the bytes; the XOR
    * of all three bytes is unchanged, so applying the step twice restores the block.
    */
   private static final void pseudoHadamard(byte[] block) {
      int first = doubleTable[(block[0] ^ block[1] ^ block[2]) & 255] & 255;
      byte second = doubleTable[first];
      block[0] ^= (byte)first;
      block[1] ^= second;
      block[2] = (byte)(block[2] ^ (byte)(second ^ first));
   }

   /**
    * block needs at least three bytes; only those three change.
    */
   public final void encryptBlock(byte[] block) {
      xorBlock(block, this.roundKeys[0]);

      for(int round = 1; round < this.roundCount; ++round) {
         substituteBytes(block);
         pseudoHadamard(block);
         xorBlock(block, this.roundKeys[round]);
      }

      substituteBytes(block);
      xorBlock(block, this.roundKeys[this.roundCount]);
   }

   public final void setKey(byte[] key, boolean invert) {
      int blocks = key.length / 6;
      // Accepts multiples of 6 from 12 to 150 bytes; for example 18 bytes give 3 blocks and 30
      // rounds, while 6 or 20 bytes throw.
      if (6 * blocks == key.length && blocks > 1 && blocks <= 25) {
         this.roundCount = 10 * blocks;
         // Old keys are overwritten with zeros before the array is replaced.
         if (this.roundKeys != null) {
            for(int row = 0; row < this.roundKeys.length; ++row) {
               this.roundKeys[row][0] = this.roundKeys[row][1] = this.roundKeys[row][2] = 0;
            }
         }

         this.roundKeys = new byte[this.roundCount + 1][3];
         // Three rows of 2 * blocks bytes; column c holds key bytes 3c, 3c + 1 and 3c + 2.
         byte[][] rows = new byte[3][2 * blocks];

         for(int column = 0; column < 2 * blocks; ++column) {
            rows[0][column] = key[column * 3 + 0];
            rows[1][column] = key[column * 3 + 1];
            rows[2][column] = key[column * 3 + 2];
         }

         int keyIndex = 0;

         // Each pass emits up to 2 * blocks keys, so six passes offer 12 * blocks slots for the 10
         // * blocks + 1 keys needed.
         for(int pass = 0; pass < 6; ++pass) {
            for(int column = 0; column < 2 * blocks; ++column) {
               this.roundKeys[keyIndex][0] = rows[0][column];
               this.roundKeys[keyIndex][1] = rows[1][column];
               this.roundKeys[keyIndex][2] = rows[2][column];
               substituteBytes(this.roundKeys[keyIndex]);
               // expTable index keyIndex is at most 250, so it stays in range.
               rows[0][column] ^= expTable[keyIndex];
               ++keyIndex;
               // The last key falls at column 0 of the sixth pass (with 2 blocks, key 20 is pass
               // 5, column 0), so this break ends key output as the outer loop ends.
               if (keyIndex == this.roundCount + 1) {
                  break;
               }
            }

            shuffleRows(rows, blocks);
            mixRows(rows, blocks);
         }

         // Clears the working grid once the keys are built.
         for(int column = 0; column < 2 * blocks; ++column) {
            rows[0][column] = rows[1][column] = rows[2][column] = 0;
         }

         if (invert) {
            // Swaps key i with key roundCount - i for i below roundCount / 2, reversing the order;
            // the middle key stays in place (key 10 when roundCount is 20).
            for(int index = 0; index < 5 * blocks; ++index) {
               byte swap = this.roundKeys[index][0];
               this.roundKeys[index][0] = this.roundKeys[this.roundCount - index][0];
               this.roundKeys[this.roundCount - index][0] = swap;
               swap = this.roundKeys[index][1];
               this.roundKeys[index][1] = this.roundKeys[this.roundCount - index][1];
               this.roundKeys[this.roundCount - index][1] = swap;
               swap = this.roundKeys[index][2];
               this.roundKeys[index][2] = this.roundKeys[this.roundCount - index][2];
               this.roundKeys[this.roundCount - index][2] = swap;
            }

            // Applies the self-inverse pseudo-Hadamard step to every key except the first and
            // last.
            for(int round = 1; round < this.roundCount; ++round) {
               pseudoHadamard(this.roundKeys[round]);
            }
         }

      } else {
         throw new RuntimeException("Invalid key size: " + key.length);
      }
   }

   static {
      char value = 0;

      for(int index = 0; index < 256; ++index) {
         // Even indices take the high byte, odd indices the low byte of the 16-bit value.
         value = (char)EMPTY_KEY[index / 2];
         expTable[index] = (byte)((index & 1) == 0 ? value >>> 8 : value & 255);
         // Doubles the index, XORing with 333 when the result exceeds 255 so it fits a byte.
         value = (char)(index << 1);
         if (value >= 256) {
            value = (char)(value ^ 333);
         }

         doubleTable[index] = (byte)value;
      }

      for(int index = 0; index < 256; ++index) {
         // mixTable[x] = d(d(d(d(x) ^ x) ^ x)), where d is doubleTable.
         mixTable[index] = doubleTable[doubleTable[(doubleTable[(doubleTable[index] ^ index) & 255] ^ index) & 255] & 255];
      }

   }
}

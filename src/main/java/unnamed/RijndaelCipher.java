/*
 * Implements a cipher with 128-bit blocks, driven by lookup tables. The static block derives
 * substitution tables, with each byte repeated in all four lanes, and four rotated lookup tables
 * for each direction from the packed EMPTY_CHARS table. init sizes the state for a 128, 192 or
 * 256-bit key and expands the key into keySchedule; with the FLAG_DECRYPT bit it also fills
 * roundKeys with that schedule in reverse group order and column-unmixed. encryptBlock runs the td
 * tables over roundKeys and decryptBlock runs the te tables over keySchedule, so each reads an
 * array that only a suitably flagged init has filled.
 */
package unnamed;

public final class RijndaelCipher implements BlockCipher {
   /**
    * Packed source of the substitution bytes, two per char with the even index in the high byte;
    * only the static block reads it.
    */
   private static final char[] EMPTY_CHARS = sec.AesCipher.emptyTable;
   public static final short BLOCK_SIZE_BITS = 128;
   public static final short BLOCK_SIZE_BYTES = 16;
   /**
    * Each entry repeats one substituted byte in all four lanes, so callers pick a lane with a mask
    * instead of a shift.
    */
   private static final int[] sBox = new int[256];
   /**
    * te0 packs 2s, s, s and 3s from high to low for substituted byte s; te1 to te3 are the same
    * word rotated right by 8, 16 and 24 bits.
    */
   private static final int[] te0 = new int[256];
   private static final int[] te1 = new int[256];
   private static final int[] te2 = new int[256];
   private static final int[] te3 = new int[256];
   /**
    * Inverse of sBox, stored with the same four-lane repetition.
    */
   private static final int[] sBoxInv = new int[256];
   /**
    * Indexed by a substituted byte s, td0 packs 14, 9, 13 and 11 times the byte that sBox maps to
    * s; td1 to td3 are its byte rotations.
    */
   private static final int[] td0 = new int[256];
   private static final int[] td1 = new int[256];
   private static final int[] td2 = new int[256];
   private static final int[] td3 = new int[256];
   /**
    * Powers of two in the byte field, kept in the top byte; a 128-bit key consumes all ten, and
    * longer keys consume fewer.
    */
   private static final int[] rcon = new int[10];
   /**
    * Round count: 10, 12 or 14, from keyWords + 6.
    */
   public int rounds;
   /**
    * Filled by invertKeySchedule only when init gets the FLAG_DECRYPT bit; otherwise it stays all
    * zero.
    */
   public int[] roundKeys;
   /**
    * Key length in 32-bit words (4, 6 or 8); zero until init succeeds.
    */
   private int keyWords;
   private int expandedWords;
   /**
    * Forward expanded key: one four-word group for the initial XOR plus one per round.
    */
   private int[] keySchedule;

   public RijndaelCipher() {
      this.reset();
   }

   /**
    * Runs each byte through sBox first so that the inverse substitution built into the td tables
    * cancels, leaving only the inverse column mix of the word's four bytes.
    */
   private static int invMixColumnWord(int word) {
      return td0[sBox[word >>> 24] & 255] ^ td1[sBox[word >>> 16 & 255] & 255] ^ td2[sBox[word >>> 8 & 255] & 255] ^ td3[sBox[word & 255] & 255];
   }

   /**
    * One table round: combines the td lookups of the top byte of s0, second of s1, third of s2 and
    * low byte of s3, then XORs the round key.
    */
   public static int decryptRound(int s0, int s1, int s2, int s3, int roundKey) {
      return td0[s0 >>> 24] ^ td1[s1 >>> 16 & 255] ^ td2[s2 >>> 8 & 255] ^ td3[s3 & 255] ^ roundKey;
   }

   /**
    * Clears the sizes and key arrays before init rebuilds them for the new key length.
    */
   private void reset() {
      this.roundKeys = null;
      this.keySchedule = null;
      this.expandedWords = this.keyWords = this.rounds = 0;
   }

   /**
    * Reads 4 * keyWords bytes from key, so a shorter array throws ArrayIndexOutOfBoundsException;
    * every later word XORs a transformed previous word with the word keyWords back.
    */
   private final void expandKey(byte[] key) {
      int offset = 0;
      int index = 0;

      while(index < this.keyWords) {
         // Big-endian packing; the first byte needs no mask because shifting by 24 discards its
         // sign-extension bits.
         this.keySchedule[index] = key[offset++] << 24 | (key[offset++] & 255) << 16 | (key[offset++] & 255) << 8 | key[offset++] & 255;
         ++index;
      }

      int word = this.keyWords;
      // Counts the words left in the current keyWords-sized group; zero marks a group's first
      // word.
      int countdown = 0;

      int rconIndex;
      for(rconIndex = 0; word < this.expandedWords; ++word) {
         int temp = this.keySchedule[word - 1];
         if (countdown == 0) {
            countdown = this.keyWords;
            // First word of each group: rotate its bytes left by one, substitute each (the mask
            // picks one lane of the repeated sBox entry), then XOR the next round constant.
            temp = (sBox[temp >>> 16 & 255] << 24 | (sBox[temp >>> 8 & 255] & 255) << 16 | (sBox[temp & 255] & 255) << 8 | sBox[temp >>> 24] & 255) ^ rcon[rconIndex++];
         } else if (this.keyWords == 8 && countdown == 4) {
            // Only 8-word keys also substitute, without rotating, the fifth word of each group.
            temp = sBox[temp >>> 24] << 24 | (sBox[temp >>> 16 & 255] & 255) << 16 | (sBox[temp >>> 8 & 255] & 255) << 8 | sBox[temp & 255] & 255;
         }

         // For a 128-bit key, word 4 is transformed word 3 XOR word 0.
         this.keySchedule[word] = temp ^ this.keySchedule[word - this.keyWords];
         --countdown;
      }

   }

   /**
    * Last inverse round has no column mix, so each lane is masked straight out of the repeated
    * sBoxInv entries before the round key is XORed.
    */
   public static int decryptFinalRound(int s0, int s1, int s2, int s3, int roundKey) {
      return sBoxInv[s0 >>> 24] & -16777216 ^ sBoxInv[s1 >>> 16 & 255] & 16711680 ^ sBoxInv[s2 >>> 8 & 255] & '\uff00' ^ sBoxInv[s3 & 255] & 255 ^ roundKey;
   }

   /**
    * Copies keySchedule groups into roundKeys in reverse order; with 10 rounds, roundKeys[0..3]
    * come from keySchedule[40..43] and roundKeys[40..43] from keySchedule[0..3], and only the
    * groups between are passed through invMixColumnWord.
    */
   private final void invertKeySchedule() {
      int source = this.rounds * 4;
      int target = 4;
      this.roundKeys[0] = this.keySchedule[source];
      this.roundKeys[1] = this.keySchedule[source + 1];
      this.roundKeys[2] = this.keySchedule[source + 2];
      this.roundKeys[3] = this.keySchedule[source + 3];
      source -= 4;

      // Inner rounds only; the loop leaves source at 0 for the final plain copy.
      for(int round = 1; round < this.rounds; ++round) {
         int word = this.keySchedule[source];
         this.roundKeys[target] = invMixColumnWord(word);
         word = this.keySchedule[source + 1];
         this.roundKeys[target + 1] = invMixColumnWord(word);
         word = this.keySchedule[source + 2];
         this.roundKeys[target + 2] = invMixColumnWord(word);
         word = this.keySchedule[source + 3];
         this.roundKeys[target + 3] = invMixColumnWord(word);
         target += 4;
         source -= 4;
      }

      this.roundKeys[target] = this.keySchedule[source];
      this.roundKeys[target + 1] = this.keySchedule[source + 1];
      this.roundKeys[target + 2] = this.keySchedule[source + 2];
      this.roundKeys[target + 3] = this.keySchedule[source + 3];
   }

   /**
    * Forward table round with the same byte-per-word selection as decryptRound, using the te
    * tables.
    */
   private static int encryptRound(int s0, int s1, int s2, int s3, int roundKey) {
      return te0[s0 >>> 24] ^ te1[s1 >>> 16 & 255] ^ te2[s2 >>> 8 & 255] ^ te3[s3 & 255] ^ roundKey;
   }

   /**
    * Final forward round without the column mix, taking each lane from the repeated sBox entries.
    */
   private static int encryptFinalRound(int s0, int s1, int s2, int s3, int roundKey) {
      return sBox[s0 >>> 24] & -16777216 ^ sBox[s1 >>> 16 & 255] & 16711680 ^ sBox[s2 >>> 8 & 255] & '\uff00' ^ sBox[s3 & 255] & 255 ^ roundKey;
   }

   @Override
   public final int getBlockSizeBits() {
      return 128;
   }

   /**
    * Key length may be given in bytes (16, 24, 32) or bits (128, 192, 256); if direction has
    * neither low bit set, the arrays are allocated but left zero.
    */
   @Override
   public final void init(byte[] key, int keyLength, short direction) throws RuntimeException {
      switch(keyLength) {
      case 16:
      case 24:
      case 32:
         // Byte lengths become bit counts and fall through into the bit cases.
         keyLength <<= 3;
      case 128:
      case 192:
      case 256:
         this.reset();
         // Example: 24 bytes become 192 bits, giving 6 words, 12 rounds and 52 schedule words.
         this.keyWords = keyLength >>> 5;
         this.rounds = this.keyWords + 6;
         this.expandedWords = (this.rounds + 1) * 4;
         this.keySchedule = new int[this.expandedWords];
         this.roundKeys = new int[this.expandedWords];
         // Bit 1 or bit 2 expands the key; bit 2 also derives roundKeys, so FLAG_BOTH fills both
         // arrays.
         if ((direction & 3) != 0) {
            this.expandKey(key);
            if ((direction & 2) != 0) {
               this.invertKeySchedule();
            }
         }

         return;
      default:
         // Throws before reset runs, so the previous key state stays in place.
         throw new RuntimeException("Invalid AES key size (" + keyLength + ")");
      }
   }

   /**
    * XORs in the first roundKeys group, runs rounds - 1 td-table rounds and a final sBoxInv round;
    * out may be the same array as in, because all of in is read before out is written.
    */
   @Override
   public final void encryptBlock(int[] out, int[] in) {
      int offset = 0;
      int s0 = in[0] ^ this.roundKeys[offset++];
      int s1 = in[1] ^ this.roundKeys[offset++];
      int s2 = in[2] ^ this.roundKeys[offset++];
      int s3 = in[3] ^ this.roundKeys[offset++];

      for(int round = 1; round < this.rounds; ++round) {
         // Lane j of output word i comes from word i - j (mod 4).
         int t0 = decryptRound(s0, s3, s2, s1, this.roundKeys[offset]);
         int t1 = decryptRound(s1, s0, s3, s2, this.roundKeys[offset + 1]);
         int t2 = decryptRound(s2, s1, s0, s3, this.roundKeys[offset + 2]);
         int t3 = decryptRound(s3, s2, s1, s0, this.roundKeys[offset + 3]);
         s0 = t0;
         s1 = t1;
         s2 = t2;
         s3 = t3;
         offset += 4;
      }

      out[0] = decryptFinalRound(s0, s3, s2, s1, this.roundKeys[offset++]);
      out[1] = decryptFinalRound(s1, s0, s3, s2, this.roundKeys[offset++]);
      out[2] = decryptFinalRound(s2, s1, s0, s3, this.roundKeys[offset++]);
      out[3] = decryptFinalRound(s3, s2, s1, s0, this.roundKeys[offset++]);
   }

   @Override
   public final int getBlockSize() {
      return 16;
   }

   /**
    * Mirrors encryptBlock over keySchedule and the te tables; here the parameter order is (in,
    * out).
    */
   @Override
   public final void decryptBlock(int[] in, int[] out) {
      int offset = 0;
      int s0 = in[0] ^ this.keySchedule[offset++];
      int s1 = in[1] ^ this.keySchedule[offset++];
      int s2 = in[2] ^ this.keySchedule[offset++];
      int s3 = in[3] ^ this.keySchedule[offset++];

      for(int round = 1; round < this.rounds; ++round) {
         // Lane j of output word i comes from word i + j (mod 4), the opposite rotation to
         // encryptBlock.
         int t0 = encryptRound(s0, s1, s2, s3, this.keySchedule[offset]);
         int t1 = encryptRound(s1, s2, s3, s0, this.keySchedule[offset + 1]);
         int t2 = encryptRound(s2, s3, s0, s1, this.keySchedule[offset + 2]);
         int t3 = encryptRound(s3, s0, s1, s2, this.keySchedule[offset + 3]);
         s0 = t0;
         s1 = t1;
         s2 = t2;
         s3 = t3;
         offset += 4;
      }

      out[0] = encryptFinalRound(s0, s1, s2, s3, this.keySchedule[offset++]);
      out[1] = encryptFinalRound(s1, s2, s3, s0, this.keySchedule[offset++]);
      out[2] = encryptFinalRound(s2, s3, s0, s1, this.keySchedule[offset++]);
      out[3] = encryptFinalRound(s3, s0, s1, s2, this.keySchedule[offset++]);
   }

   @Override
   public final int getKeySize() {
      // Key size in bits, for example 8 words give 256; 0 before init.
      return this.keyWords << 5;
   }

   static {
      // One pass over every byte value x = index computes its substituted byte s and all the
      // multiples the tables need.
      for(int index = 0; index < 256; ++index) {
         // Even indices take the high byte of the char, odd ones the low byte.
         int sub = EMPTY_CHARS[index >>> 1];
         if ((index & 1) == 0) {
            sub >>>= 8;
         }

         sub &= 255;
         // Doubling in the byte field: shift left and, past 255, XOR with 283 to fold back into 8
         // bits; sub3 is then 2s XOR s.
         int sub2 = sub << 1;
         if (sub2 >= 256) {
            sub2 ^= 283;
         }

         int sub3 = sub2 ^ sub;
         // 2x, 4x and 8x of the index come by repeated doubling; 9x, 11x, 13x and 14x follow by
         // XOR, for example 11x = 8x ^ x ^ 2x.
         int x2 = index << 1;
         if (x2 >= 256) {
            x2 ^= 283;
         }

         int x4 = x2 << 1;
         if (x4 >= 256) {
            x4 ^= 283;
         }

         int x8 = x4 << 1;
         if (x8 >= 256) {
            x8 ^= 283;
         }

         int x9 = x8 ^ index;
         int x11 = x9 ^ x2;
         int x13 = x9 ^ x4;
         int x14 = x8 ^ x4 ^ x2;
         sBox[index] = sub << 24 | sub << 16 | sub << 8 | sub;
         te0[index] = sub2 << 24 | sub << 16 | sub << 8 | sub3;
         // Each following table is the previous one rotated right by one byte.
         te1[index] = te0[index] >>> 8 | te0[index] << 24;
         te2[index] = te1[index] >>> 8 | te1[index] << 24;
         te3[index] = te2[index] >>> 8 | te2[index] << 24;
         // Inverse tables are written at slot s, so each slot is filled only if the substitution
         // maps 0..255 onto itself one to one.
         sBoxInv[sub] = index << 24 | index << 16 | index << 8 | index;
         td0[sub] = x14 << 24 | x9 << 16 | x13 << 8 | x11;
         td1[sub] = td0[sub] >>> 8 | td0[sub] << 24;
         td2[sub] = td1[sub] >>> 8 | td1[sub] << 24;
         td3[sub] = td2[sub] >>> 8 | td2[sub] << 24;
      }

      // rcon[0] is 1 in the top byte; each later entry doubles the previous one, for example 128
      // doubles to 256, which folds to 27.
      rcon[0] = 16777216;
      int power = 1;

      for(int round = 1; round < 10; ++round) {
         power <<= 1;
         if (power >= 256) {
            power ^= 283;
         }

         rcon[round] = power << 24;
      }

   }
}

package sec;

import unnamed.ByteUtils2;

/**
 * CMAC (Cipher-based Message Authentication Code) implementation.
 */
public final class Cmac implements Mac {

    /** Indicate that CMAC is in an uninitialized state. */
    public static final int STATE_UNINITIALIZED = -1;
    
    /** Indicate that CMAC is in an active state. */
    public static final int STATE_ACTIVE = 0;
    
    /** Indicate that MAC computation is finished. */
    public static final int STATE_FINISHED = 1;
    
    /** The block cipher of the CMAC. */
    private BlockCipher cipher;
    
    /** Size of the CMAC block. */
    private int blockSize;
    
    /** Words in the CMAC block. */
    private int blockWords;
    
    /** Byte counter. */
    private int bytesLeft;
    
    /** Reduction polynomial constant. */
    private int reductionConstant;
    
    /** Internal state. */
    private int macState;
    
    /** Subkey XORed into the final block. */
    private int[] subkey;
    
    /** Work block. */
    private int[] workBlock;
    
    /** Internal state of the CMAC computation. */
    private byte[] state;
    
    /**
     * Creates a CMAC instance.
     *
     * @param c {@code BlockCipher} instance to use with this CMAC computation.
     */
    public Cmac(BlockCipher c) {

        cipher = c;
        blockSize = 16;
        blockWords = blockSize >>> 2;
        // 0x87 is the reduction constant for doubling a 128-bit block and 0x1b that for a 64-bit
        // block. With blockSize fixed at 16, 0x87 is always chosen.
        reductionConstant = (blockSize == 16 ? 0x87 : 0x1b);
        
        subkey = new int[blockWords];
        workBlock = new int[blockWords];
        state = new byte[blockSize];

        // bytesLeft counts free bytes in the current block, so 16 means an empty block.
        bytesLeft = blockSize;

        // update, doFinal and getMac all refuse to run until reset has been called.
        macState = STATE_UNINITIALIZED;
    }
    
    /**
     * Initializes the CMAC computation which is about to begin.
     */
    @Override
    public final void reset() {

        // The subkey starts as the cipher applied to a zero block and is doubled once below to
        // give the first subkey.
        ByteUtils2.clearInts(subkey);

        cipher.decryptBlock(subkey, subkey);

        // Doubling shifts the 128-bit value left one bit, with word 0 as most significant. If the
        // top bit falls off, 0x87 is XORed into the low byte.
        int carry = ((subkey[0] & 0x80000000) != 0 ? reductionConstant : 0);

        for (int i = 0; i < blockWords - 1; i++) {
            // Each word takes the top bit of the next word as its new low bit.
            subkey[i] = subkey[i] << 1 | subkey[i + 1] >>> 31;
        }

        subkey[blockWords - 1] = (subkey[blockWords - 1] << 1) ^ carry;

        ByteUtils2.fill(state, (byte) 0);

        bytesLeft = blockSize;

        macState = STATE_ACTIVE;
    }
    
    /**
     * Updates the current CMAC state with the supplied array of
     * bytes.
     *
     * @param bytes Buffer containing the bytes to be used in the
     *              computation.
     */
    @Override
    public final void update(byte[] bytes) {
        update(bytes, bytes.length);
    }
    
    /**
     * Updates the current CMAC state with the supplied array of bytes.
     *
     * @param bytes       Buffer containing the bytes to be used in the
     *                    computation.
     * @param bytesToUse  Amount of bytes in {@code bytes} that
     *                    should be used in the computation.
     */
    @Override
    public final void update(byte[] bytes, int bytesToUse) {

        if (macState != STATE_ACTIVE) {
            throw new RuntimeException("update() can't be called before init()");
        }

        // A block is run through the cipher only when more input follows it. The last block, even
        // a full one, stays in state so that doFinal can mix in a subkey.
        int offset = 0;
        
        while (true) {

            int filler = (bytesToUse > bytesLeft ? bytesLeft : bytesToUse);
            int pos = blockSize - bytesLeft;

            // The fall-through XORs bytes 0 to filler - 1 into state starting at the first unused
            // byte pos: filler 3 runs cases 3, 2 and 1.
            switch (filler) {
                
                case 16:
                    state[pos + 15] ^= bytes[15 + offset];
                case 15:
                    state[pos + 14] ^= bytes[14 + offset];
                case 14:
                    state[pos + 13] ^= bytes[13 + offset];
                case 13:
                    state[pos + 12] ^= bytes[12 + offset];
                case 12:
                    state[pos + 11] ^= bytes[11 + offset];
                case 11:
                    state[pos + 10] ^= bytes[10 + offset];
                case 10:
                    state[pos + 9] ^= bytes[9 + offset];
                case 9:
                    state[pos + 8] ^= bytes[8 + offset];
                case 8:
                    state[pos + 7] ^= bytes[7 + offset];
                case 7:
                    state[pos + 6] ^= bytes[6 + offset];
                case 6:
                    state[pos + 5] ^= bytes[5 + offset];
                case 5:
                    state[pos + 4] ^= bytes[4 + offset];
                case 4:
                    state[pos + 3] ^= bytes[3 + offset];
                case 3:
                    state[pos + 2] ^= bytes[2 + offset];
                case 2:
                    state[pos + 1] ^= bytes[1 + offset];
                case 1:
                    state[pos] ^= bytes[offset];
                default:
                    break;
            }

            // When the input fits, it stays in state. A block filled exactly leaves bytesLeft at 0
            // and is not yet encrypted.
            if (bytesToUse <= bytesLeft) {
                bytesLeft = bytesLeft - bytesToUse;
                break;
            }
            
            ByteUtils2.readInts(state, workBlock);

            cipher.decryptBlock(workBlock, workBlock);

            ByteUtils2.writeInts(workBlock, state);

            // Example: 20 bytes into an empty block absorb 16, encrypt that block, then absorb 4
            // on the next pass, ending with bytesLeft 12.
            bytesToUse = bytesToUse - bytesLeft;
            offset = offset + bytesLeft;
            bytesLeft = blockSize;
        }
    }
    
    @Override
    public final void doFinal() {
        int i;
        if (macState != STATE_ACTIVE) {
            throw new RuntimeException("finish() can't be called before init()");
        }
        // A partial final block gets a 0x80 padding byte and the second subkey, which is the first
        // doubled once more. A full final block uses the first subkey. The subkey changes in
        // place, so reset is needed before another message.
        if (bytesLeft > 0) {
            int carry = ((subkey[0] & 0x80000000) != 0 ? reductionConstant : 0);
            for (i = 0; i < blockWords - 1; i++) {
                subkey[i] = subkey[i] << 1 | subkey[i + 1] >>> 31;
            }
            subkey[blockWords - 1] = (subkey[blockWords - 1] << 1) ^ carry;
            // blockSize - bytesLeft is the first unused byte: with 5 bytes in the block this is
            // index 5, and an empty message pads index 0.
            state[blockSize - bytesLeft] ^= 0x80;
            bytesLeft = 0;
        }
        ByteUtils2.readInts(state, workBlock);
        for (i = 0; i < blockWords; i++) {
            workBlock[i] ^= subkey[i];
        }
        cipher.decryptBlock(workBlock, workBlock);
        ByteUtils2.writeInts(workBlock, state);
        // Any further update or doFinal call throws until reset.
        macState = STATE_FINISHED;
    }
    
    @Override
    public final void getMac(byte[] mac, int macSize) {

        //----------
        // The CMAC computation must
        // have been initiated in order
        // to call this method.
        //----------
        if (macState == STATE_UNINITIALIZED) {
            throw new RuntimeException(
                "getTag() can't be called before init()");
        }

        //----------
        // Finish the computation if
        // it hasn't been finished explicitly.
        //----------
        if (macState == STATE_ACTIVE) {
           this.doFinal();
        }
        
        // At most blockSize bytes are copied. A smaller macSize keeps only the leading bytes.
        System.arraycopy(state, 0, mac, 0,
                (macSize >= blockSize ? blockSize : macSize));
    }
    
}

package sec;

import unnamed.ByteUtils2;

/**
 * Bitstream generator in CTR mode.
 */
public final class CtrStream {
    
    /** Underlying block cipher instance. */
    public BlockCipher cipher;
    
    /** Block size in bytes. */
    public int blockSize;
    
    /** Block size in 32-bit words. */
    public int blockWords;
    
    /** Counter represented as 32-bit words. */
    public int[] counterWords;
    
    /** Keystream represented as 32-bit words. */
    public int[] keystreamWords;
    
    /** Keystream bytes. */
    public byte[] keystream;
    
    /** Remaining bytes in the current keystream block. */
    public int remaining;
    
    /**
     * Default constructor; creates a CTR {@code bitStream} instance.
     *
     * @param c {@code BlockCipher} instance to use with this CTR stream.
     */
    public CtrStream(BlockCipher c) {

        cipher = c;
        blockSize = 16;
        // 16 bytes are four 32-bit words.
        blockWords = (blockSize >> 2);
        
        counterWords = new int[blockWords];
        keystreamWords = new int[blockWords];
        keystream = new byte[blockSize];
        // With remaining at 0, the first process call increments the counter before producing any
        // keystream.
        remaining = 0;
    }
    
    /**
     * Xors a pair of bytes and outputs the result.
     *
     * @param i  Index of the pair of bytes.
     * @param in1   First buffer.
     * @param in1Offset Offset to add to {@code i} from {@code in1[i]}.
     * @param out   Third buffer.
     */
    private void xorByte(int i, byte[] in1, int in1Offset, byte[] out) {
        // The keystream byte is overwritten with the output byte, so each keystream byte is used
        // once. After use, the buffer holds the processed bytes that flushKeystream relies on.
        keystream[blockSize - remaining + i] ^= in1[i + in1Offset];
        out[i + in1Offset] = keystream[blockSize - remaining + i];
    }
    
    /**
     * Forces a MAC update from whatever keystream bytes are currently available
     * in the {@code keystream} buffer.
     *
     * @param mac {@code MAC} instance.
     */
    private void flushKeystream(Mac mac) {
        if (mac != null) {
            // blockSize - remaining is the number of bytes already used from the current block.
            // Their slots now hold output bytes, and those bytes are what gets MACed.
            mac.update(keystream, blockSize - remaining);
        }
    }
    
    /**
     * Initializes the current counter.
     *
     * @param counter Initialization counter.
     */
    private void setCounter(int[] counter) {

        System.arraycopy(counter, 0, counterWords, 0, blockWords);
        cipher.decryptBlock(counterWords, keystreamWords);
        ByteUtils2.writeInts(keystreamWords, keystream);
        remaining = blockSize;
    }
    
    /**
     * Transforms {@code input} bytes of message with AES-CTR and stores the
     * result in {@code output}.
     *
     * @param input  First buffer, usually the message to be transformed.
     * @param inputSize Size of {@code input} to transform.
     * @param output Third buffer, used to store the transformed result.
     */
    public final void process(byte[] input, int inputSize, byte[] output) {

        int i;
        int offset = 0;

        while (true) {

            // filler is the smaller of inputSize and remaining. Equality takes the refill branch
            // below, so a block used up exactly is replaced at once.
            int filler = (inputSize >= remaining ? remaining : inputSize);

            switch (filler) {
                case 16:
                    xorByte(15, input, offset, output);
                case 15:
                    xorByte(14, input, offset, output);
                case 14:
                    xorByte(13, input, offset, output);
                case 13:
                    xorByte(12, input, offset, output);
                case 12:
                    xorByte(11, input, offset, output);
                case 11:
                    xorByte(10, input, offset, output);
                case 10:
                    xorByte(9, input, offset, output);
                case 9:
                    xorByte(8, input, offset, output);
                case 8:
                    xorByte(7, input, offset, output);
                case 7:
                    xorByte(6, input, offset, output);
                case 6:
                    xorByte(5, input, offset, output);
                case 5:
                    xorByte(4, input, offset, output);
                case 4:
                    xorByte(3, input, offset, output);
                case 3:
                    xorByte(2, input, offset, output);
                case 2:
                    xorByte(1, input, offset, output);
                case 1:
                    xorByte(0, input, offset, output);
                default:
                    break;
            }

            if (inputSize >= remaining) {
                
                inputSize = inputSize - remaining;
                i = blockWords - 1;
                
                // Increment the counter, carrying from the last word.
                for (; i >= 0; i--) {
                    // Big-endian increment over the whole block: {0,0,0,-1} becomes {0,0,1,0}, and
                    // an all-ones counter wraps to zero.
                    counterWords[i] = counterWords[i] + 1;
                    if (counterWords[i] != 0) {
                        break;
                    }
                }
                cipher.decryptBlock(counterWords, keystreamWords);
                ByteUtils2.writeInts(keystreamWords, keystream);
                // The input offset advances by the bytes just taken from the old block.
                offset = offset + remaining;
                remaining = blockSize;

            } else {
                break;
            }
        }

        // The loop exits only with inputSize < remaining, so remaining stays positive here.
        remaining = remaining - inputSize;
    }
    
}

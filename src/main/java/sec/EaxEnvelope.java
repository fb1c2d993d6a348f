package sec;

/**
 * Binary envelope packer/unpacker using AES-EAX.
 *
 * A sealed message consists of the seed (96 bytes), the nonce (16 bytes),
 * the authentication tag (16 bytes) and the ciphertext, in this order.
 */
public final class EaxEnvelope {
    
    /** Length of the seed in bytes. */
    public static final int SEED_LENGTH = 96;
    
    /** Length of the nonce in bytes. */
    public static final int NONCE_LENGTH = 16;
    
    /** Length of the tag in bytes. */
    public static final int TAG_LENGTH = 16;
    
    /**
     * Computes the raw message size in bytes given the size of
     * the respective sealed message, in bytes.
     *
     * @param input Buffer containing sealed content.
     * @return Raw message length, in bytes.
     */
    private static int payloadLength(byte[] input) {
        // 128 = SEED_LENGTH + NONCE_LENGTH + TAG_LENGTH (96 + 16 + 16), so a 200-byte sealed
        // message holds 72 payload bytes.
        return input.length - 128;
    }
    
    /**
     * Seals the supplied raw bytes.
     *
     * @param message Raw bytes to be sealed.
     * @param output Buffer where to store sealed message.
     * @param key User-specific encryption key.
     * @param seed One-time use encryption key component.
     * @param nonce One-time use encryption nonce.
     */
    public static void sealMessage(byte[] message, byte[] output,
                                  byte[] key, byte[] seed, byte[] nonce) {

        //----------
        //  Validate method parameters to prevent NPE.
        //----------
        if (seed == null || nonce == null || message == null ||
            output == null || key == null) {
            throw new NullPointerException(
                "Arrays of bytes can't be null.");
        }
        
        //----------
        //  Validate size of output parameter.
        //----------
        int expectedOutputSize = message.length + 128;
        // output needs message.length + 128 bytes. Bytes past that are left untouched.
        if (output.length < expectedOutputSize) {
            throw new IllegalArgumentException(
                    "Invalid output size: " + output.length + ". Expected " + expectedOutputSize);
        }
        
        byte[] ciphertext = new byte[message.length];
        
        //----------
        //  Validate seed.
        //----------
        if(seed.length < SEED_LENGTH){
            // open reads exactly 96 seed bytes and 16 nonce bytes, so the sealed layout holds only
            // when seed and nonce have exactly these lengths. Only shorter ones are rejected here.
            throw new IllegalArgumentException(
                    "Invalid seed size: " + seed.length + ". Expected " + SEED_LENGTH);
        }
        
        //----------
        //  Validate nonce.
        //----------
        if(nonce.length < NONCE_LENGTH){
            throw new IllegalArgumentException(
                    "Invalid nonce size: " + nonce.length + ". Expected " + NONCE_LENGTH);
        }

        byte[] tag = new byte[TAG_LENGTH];
        // The derived key is one 16-byte CMAC result, so EAX runs with a 128-bit key.
        byte[] encryptionKey = new byte[TAG_LENGTH];

        AesCipher ac = new AesCipher();
        EaxMode eaxMode = new EaxMode();
        
        // // // // // // // // // // // // // // // // 
        // Create the new one-time use encryption key 
        // from the seed
        // // // // // // // // // // // // // // // //
        ac.init(key, key.length, BlockCipher.FLAG_PREPARE_ENCRYPT);
        // The per-message key is a CMAC over the seed under the user key. The same key and seed
        // always give the same encryption key, so the nonce must not repeat under it.
        Cmac cmac = new Cmac(ac);
        cmac.reset();
        cmac.update(seed, seed.length);
        // The CMAC must be read out before eaxMode.init, which re-keys the same ac with the
        // derived key.
        cmac.getMac(encryptionKey, TAG_LENGTH);

        // Initiate the EaxMode with
        // the new encryption key.
        eaxMode.init(encryptionKey, ac);
        
        // Encrypt the raw stream.
        eaxMode.encrypt(nonce, nonce.length, message, message.length,
                         ciphertext, tag);
        
        // Prepare the output byte buffer
        // with the sealed content.
        int outputOffset = 0;
        // Layout: the seed at 0, the nonce at 96, the tag at 112 and the ciphertext from 128 on.
        System.arraycopy(seed, 0, output, outputOffset, seed.length);
        outputOffset += seed.length;
        System.arraycopy(nonce, 0, output, outputOffset, nonce.length);
        outputOffset += nonce.length;
        System.arraycopy(tag, 0, output, outputOffset, TAG_LENGTH);
        outputOffset += TAG_LENGTH;
        System.arraycopy(ciphertext, 0, output, outputOffset, ciphertext.length);
    }
    
    /**
     * Opens the supplied sealed message.
     *
     * @param input Buffer containing the sealed message.
     * @param output Buffer where the opened message will be stored.
     * @param key User-specific encryption key.
     * @return {@code true} if the authentication tag matches.
     */
    public static boolean open(byte[] input, byte[] output, byte[] key) {

        //----------
        // Validate method parameters.
        //----------
        int cipherSize = input.length - 128;
        
        // A sealed message shorter than 128 bytes is rejected. One of exactly 128 bytes holds an
        // empty payload.
        if(cipherSize < 0){
            throw new RuntimeException("Input too short: " + input.length);
        }
        
        if(output.length < cipherSize){
            throw new RuntimeException("Output too short: " + output.length);
        }
        
        boolean result = false;
        
        byte[] seed = new byte[SEED_LENGTH];
        byte[] nonce = new byte[NONCE_LENGTH];
        byte[] tag = new byte[TAG_LENGTH];
        byte[] encryptionKey = new byte[TAG_LENGTH];

        byte[] ciphertext = new byte[cipherSize];

        //----------
        // Extract serialized message into
        // the produced byte arrays.
        //----------
        System.arraycopy(input, 0, seed, 0, SEED_LENGTH);
        System.arraycopy(input, SEED_LENGTH, nonce, 0, NONCE_LENGTH);
        System.arraycopy(input, SEED_LENGTH + NONCE_LENGTH, tag, 0, TAG_LENGTH);
        System.arraycopy(input, SEED_LENGTH + NONCE_LENGTH + TAG_LENGTH, ciphertext, 0, ciphertext.length);

        AesCipher ac = new AesCipher();
        EaxMode eaxMode = new EaxMode();
        
        // // // // // // // // // // // // // // // // // //
        // Create the one-time user use decryption key from
        // the given seed.
        // // // // // // // // // // // // // // // // // //
        ac.init(key, key.length, BlockCipher.FLAG_PREPARE_ENCRYPT);
        Cmac cmac = new Cmac(ac);
        cmac.reset();
        cmac.update(seed, SEED_LENGTH);
        cmac.getMac(encryptionKey, TAG_LENGTH);

        // Initiate the EaxMode with the derived key and decrypt.
        eaxMode.init(encryptionKey, ac);
        // output is written only when the tag verifies. On false it is left as it was.
        result = eaxMode.decrypt(nonce, ciphertext, ciphertext.length, tag, output);
        
        return result;
    }
    
    private static int sealedLength(byte[] message) {
        // The inverse of payloadLength: 72 payload bytes seal to 200.
        return message.length + 128;
    }
    
    /**
     * Seals the supplied raw bytes.
     *
     * @param message Raw bytes to be sealed.
     * @param output Buffer where to store sealed message.
     * @param key User-specific encryption key.
     * @param seed One-time use encryption key component.
     * @param nonce One-time use encryption nonce.
     */
    private static void sealMessageAlt(byte[] message, byte[] output,
                                  byte[] key, byte[] seed, byte[] nonce) {

        //----------
        //  Validate method parameters to prevent NPE.
        //----------
        if (seed == null || nonce == null || message == null ||
            output == null || key == null) {
            throw new NullPointerException(
                "Arrays of bytes can't be null.");
        }
        
        //----------
        //  Validate size of output parameter.
        //----------
        int expectedOutputSize = message.length + 128;
        if (output.length < expectedOutputSize) {
            throw new IllegalArgumentException(
                    "Invalid output size: " + output.length + ". Expected " + expectedOutputSize);
        }
        
        byte[] ciphertext = new byte[message.length];
        
        //----------
        //  Validate seed.
        //----------
        if(seed.length < SEED_LENGTH){
            throw new IllegalArgumentException(
                    "Invalid seed size: " + seed.length + ". Expected " + SEED_LENGTH);
        }
        
        //----------
        //  Validate nonce.
        //----------
        if(nonce.length < NONCE_LENGTH){
            throw new IllegalArgumentException(
                    "Invalid nonce size: " + nonce.length + ". Expected " + NONCE_LENGTH);
        }

        byte[] tag = new byte[TAG_LENGTH];
        byte[] encryptionKey = new byte[TAG_LENGTH];

        // From here on this matches sealMessage: the same key derivation, encryption and 128-byte
        // header layout, so open reads output from either.
        AesCipher ac = new AesCipher();
        EaxMode eaxMode = new EaxMode();
        
        // // // // // // // // // // // // // // // // 
        // Create the new one-time use encryption key 
        // from the seed
        // // // // // // // // // // // // // // // //
        ac.init(key, key.length, BlockCipher.FLAG_PREPARE_ENCRYPT);
        Cmac cmac = new Cmac(ac);
        cmac.reset();
        cmac.update(seed, seed.length);
        cmac.getMac(encryptionKey, TAG_LENGTH);

        // Initiate the EaxMode with
        // the new encryption key.
        eaxMode.init(encryptionKey, ac);
        
        // Encrypt the raw stream.
        eaxMode.encrypt(nonce, nonce.length, message, message.length,
                         ciphertext, tag);
        
        // Prepare the output byte buffer
        // with the sealed content.
        int outputOffset = 0;
        System.arraycopy(seed, 0, output, outputOffset, seed.length);
        outputOffset += seed.length;
        System.arraycopy(nonce, 0, output, outputOffset, nonce.length);
        outputOffset += nonce.length;
        System.arraycopy(tag, 0, output, outputOffset, TAG_LENGTH);
        outputOffset += TAG_LENGTH;
        System.arraycopy(ciphertext, 0, output, outputOffset, ciphertext.length);
    }
    
}

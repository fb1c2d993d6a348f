package sec;

import unnamed.ByteUtils2;

/**
 * Implementation of the AES-EAX authenticated encryption mode.
 */
public final class EaxMode {
    
    /** AES block size in bytes. */
    private int blockSize;
    
    /** Underlying block cipher instance. */
    private BlockCipher cipher;
    
    /** CMAC instance used for nonce authentication. */
    private Mac nonceMac;
    
    /** Stream cipher in CTR mode. */
    private CtrStream ctr;
    
    /** Block whose last byte selects the nonce, header or ciphertext CMAC. */
    private byte[] counter;
    
    /** Nonce as 32-bit words. */
    private int[] nonceWords;
    
    /** Tag length in bytes. */
    private int tagLength;
    
    /** CMAC instance used for header authentication. */
    private Mac headerMac;
    
    /** Nonce authentication tag. */
    private byte[] nonceTag;
    
    /** CMAC instance used for ciphertext authentication. */
    private Mac ciphertextMac;
    
    /** Header authentication tag. */
    private byte[] headerTag;
    
    /** Ciphertext authentication tag. */
    private byte[] ciphertextTag;
    
    /**
     * Initializes this instance with the given key and a new
     * {@code AesCipher}.
     *
     * @param header Key bytes.
     */
    private void addHeader(byte[] header) {
        // Passes the bytes to init as a key with a new AesCipher, so every Mac, CTR stream and tag
        // buffer is recreated and any running computation is discarded.
        init(header, new AesCipher());
    }
    
    /**
     * Feeds header data to the header CMAC.
     *
     * @param header     Buffer containing header bytes.
     * @param headerSize Length of header data.
     */
    private void updateHeader(byte[] header, int headerSize) {

        //----------
        // Validate header bytes for the
        // header authentication tag.
        //----------
        if (header == null || headerSize == 0) {
            // A zero length is rejected as well as null, so an empty header cannot go through this
            // method.
            throw new RuntimeException("Header must be a non-null value");
        }
        
        // Only the first headerSize bytes are absorbed. initNonce must already have reset
        // headerMac and fed its prefix block, or Cmac.update throws.
        headerMac.update(header, headerSize);
    }
    
    /**
     * The CMAC absorbs the CTR output, not the input, so the tag covers the ciphertext. The order
     * matters: the MAC reads the bytes that ctr.process has just written.
     */
    private void processAndMac(byte[] message, int messageSize,
                               byte[] ciphertext) {
        if (message == null || ciphertext == null) {
            throw new RuntimeException(
                "Message and ciphertext must be non-null values");
        }
        ctr.process(message, messageSize, ciphertext);
        ciphertextMac.update(ciphertext, messageSize);
    }
    
    /**
     * Verifies the supplied authentication tag.
     *
     * @param tag Authentication tag to check.
     * @return {@code true} if the tag matches the computed tags;
     *         {@code false} otherwise.
     */
    private boolean verifyTag(byte[] tag) {

        //----------
        // Validate tag bytes for the tag
        // generation phase.
        //----------
        if (tag == null ? tagLength > 0 : tag.length < tagLength) {
            // Reached for a null tag when tagLength is positive, or for a tag shorter than
            // tagLength. Longer tags are accepted and only their first tagLength bytes are
            // compared.
            throw new RuntimeException("Tag must be a non-null value");
        }
        
        // Both CMACs are finished here and a second doFinal throws, so verifyTag or computeTag can
        // run only once per initNonce.
        headerMac.doFinal();
        ciphertextMac.doFinal();
        
        nonceMac.getMac(nonceTag, tagLength);
        headerMac.getMac(headerTag, tagLength);
        ciphertextMac.getMac(ciphertextTag, tagLength);

        //----------
        // Validate produced bytes against
        // supplied tag.
        //----------
        boolean tagsAreEqualFlag = false;
        // The expected tag is nonceTag XOR headerTag XOR ciphertextTag, taken to tagLength bytes.
        int temp = 0;
        int diff = 0;

        // Differences are OR-ed into diff with no early exit, so the loop takes the same steps
        // whichever byte differs.
        for (int i = 0; i < tagLength; i++) {

            temp = nonceTag[i];
            temp ^= headerTag[i];
            temp ^= ciphertextTag[i];

            // The mask keeps only the low byte of the sign-extended XOR, so diff is zero only when
            // every compared byte matches.
            diff |= (tag[i] ^ temp) & 0xff;
        }

        tagsAreEqualFlag = (diff == 0);
        
        return tagsAreEqualFlag;
    }
    
    /**
     * Writes nonceTag XOR headerTag XOR ciphertextTag into the first tagLength bytes of tag. Like
     * verifyTag, it finishes both CMACs, so it can run only once per initNonce.
     */
    private void computeTag(byte[] tag) {

        //----------
        // Validate tag bytes for the tag
        // generation phase.
        //----------
        if (tag == null ? tagLength > 0 : tag.length < tagLength) {
            throw new RuntimeException("Tag must be a non-null value");
        }
        
        headerMac.doFinal();
        ciphertextMac.doFinal();
        
        nonceMac.getMac(nonceTag, tagLength);
        headerMac.getMac(headerTag, tagLength);
        ciphertextMac.getMac(ciphertextTag, tagLength);

        //----------
        // Compute the tag.
        //----------
        int temp = 0;

        for (int i = 0; i < tagLength; i++) {

            temp = nonceTag[i];
            temp ^= headerTag[i];
            temp ^= ciphertextTag[i];

            tag[i] = (byte) temp;
        }
    }
    
    /**
     * Initializes the nonce authentication block with a nonce value.
     *
     * @param nonce  Nonce bytes.
     * @param nonceSize Nonce byte length.
     */
    private void initNonce(byte[] nonce, int nonceSize) {

        //----------
        // Validate nonce parameter.
        //----------
        if (nonce == null || nonceSize == 0) {
            throw new RuntimeException("Nounce must be a non-null value");
        }
        
        // The last byte of the counter block selects the CMAC: 0 for the nonce, 1 for the header,
        // 2 for the ciphertext. No other byte of it is ever written, so the rest stays zero.
        counter[blockSize - 1] = 0;

        // reset recomputes the subkey and clears the state, so the same instance can start a new
        // message here.
        nonceMac.reset();
        nonceMac.update(counter);

        nonceMac.update(nonce, nonceSize);
        nonceMac.doFinal();

        // Full 16-byte CMAC of the nonce. It serves both as the nonce part of the tag and as the
        // initial CTR counter.
        nonceMac.getMac(nonceTag, blockSize);

        ByteUtils2.readInts(nonceTag, nonceWords);

        //----------
        // Load the nonce tag as the CTR
        // counter and produce its first
        // keystream block.
        //----------
        System.arraycopy(nonceWords, 0, ctr.counterWords, 0, ctr.blockWords);
        // Mirrors the private CtrStream.setCounter through ctr's public fields: the counter is
        // copied and its first keystream block is produced.
        ctr.cipher.decryptBlock(ctr.counterWords, ctr.keystreamWords);
        ByteUtils2.writeInts(ctr.keystreamWords, ctr.keystream);
        // Marks the whole first keystream block as unused, so the next process call starts from it
        // rather than incrementing first.
        ctr.remaining = ctr.blockSize;

        counter[blockSize - 1] = 1;
        headerMac.reset();
        // Primes headerMac and ciphertextMac with their one-block prefixes. With no further header
        // input, the header CMAC covers only this block, which is the EAX value for an empty
        // header.
        headerMac.update(counter, blockSize);

        counter[blockSize - 1] = 2;
        ciphertextMac.reset();
        ciphertextMac.update(counter);
    }
    
    /**
     * Transforms {@code input} bytes of message with AES-CTR and stores the
     * result in {@code output}.
     *
     * @param input  Buffer containing message to be transformed.
     * @param inputSize Size of {@code message} that should be used in
     *               the transformation.
     * @param output Buffer where transformed message will be stored.
     */
    private void ctrProcess(byte[] input, int inputSize, byte[] output) {

        //----------
        // Validate method parameters.
        //----------
        if (inputSize == 0 || input == null || output == null) {
            // Unlike encrypt, which passes messageSize straight to ctr.process, this rejects a
            // zero length.
            throw new RuntimeException("Buffer(s) must be non-null values");
        }
        ctr.process(input, inputSize, output);
    }
    
    /**
     * Feeds ciphertext to the ciphertext CMAC.
     *
     * @param ciphertext Buffer containing ciphertext bytes.
     * @param ciphertextSize  Size of ciphertext that should be used.
     */
    private void updateCiphertext(byte[] ciphertext, int ciphertextSize) {
        
        //----------
        // Validate ciphertext bytes for the
        // ciphertext authentication tag.
        //----------
        if (ciphertextSize == 0 || ciphertext == null) {
            throw new RuntimeException("Ciphertext must be a non-null value");
        }
        
        // Lets ciphertext be absorbed in pieces after initNonce and before the tag is finished.
        // Each piece must be non-empty.
        ciphertextMac.update(ciphertext, ciphertextSize);
    }
    
    /**
     * Encrypts and authenticates {@code message} using an authentication
     * {@code nonce}.
     *
     * The produced ciphertext and authentication tag are stored in
     * {@code ciphertext} and {@code tag}, respectively.
     *
     * @param nonce      Buffer containing a unique nonce value.
     * @param nonceSize  Size of {@code nonce} (in bytes) that should be used.
     * @param message    Buffer containing bytes to be encrypted.
     * @param messageSize  Amount of bytes in {@code message} that should be encrypted.
     * @param ciphertext Buffer where the encrypted result will be stored.
     * @param tag        Buffer where the authentication tag will be stored.
     */
    public final void encrypt(byte[] nonce, int nonceSize, byte[] message,
                        int messageSize, byte[] ciphertext, byte[] tag) {
        
        // initNonce must run first: it resets all three CMACs and loads the CTR counter that
        // process uses below.
        initNonce(nonce, nonceSize);

        //----------
        // Validate message buffer
        // for the encrypt() method.
        //----------
        if (message == null) {
            throw new RuntimeException(
                "Message and ciphertext must be non-null values");
        }
        
        ctr.process(message, messageSize, ciphertext);
        ciphertextMac.update(ciphertext, messageSize);
        
        // An empty message is allowed. With messageSize 0, ciphertext is left untouched and the
        // tag covers only the nonce and the two prefix blocks.
        computeTag(tag);
    }
    
    /**
     * Initializes the authentication {@code key} and specifies a
     * {@code BlockCipher} implementation.
     *
     * @param key Bytes of the secret authentication key.
     * @param cipher  {@code BlockCipher} instance to use on this EAX computation.
     */
    public final void init(byte[] key, BlockCipher cipher) {

        //----------
        // Validate parameter key.
        //----------
        if (key == null) {
            throw new RuntimeException("Key must be a non-null value");
        }
        
        // The cipher is shared and is keyed below with key.length << 3, a length in bits: a
        // 16-byte key gives 128.
        this.cipher = cipher;
        
        // Block and tag length are fixed at 16 whatever cipher is passed, so tags are always full
        // 16 bytes.
        blockSize = 16;
        tagLength = this.blockSize;

        //----------
        // Initiate the BlockCipher instance
        // with the received key parameter.
        //----------
        this.cipher.init(key, key.length << 3, BlockCipher.FLAG_PREPARE_ENCRYPT);

        // All three CMACs and the CTR stream share one cipher object. Re-keying that object
        // anywhere changes all of them.
        nonceMac = new Cmac(this.cipher);
        headerMac = new Cmac(this.cipher);
        ciphertextMac = new Cmac(this.cipher);

        ctr = new CtrStream(this.cipher);
        
        counter = new byte[blockSize];
        // 16 bytes fill four 32-bit words.
        nonceWords = new int[blockSize >>> 2];
        nonceTag = new byte[blockSize];
        headerTag = new byte[blockSize];
        ciphertextTag = new byte[blockSize];
    }
    
    /**
     * Decrypts {@code ciphertext} using the supplied {@code nonce}.
     * The result is verified using the authentication
     * {@code tag}; the decrypted result is stored in {@code message} only if
     * the given tag is correct.
     *
     * @param nonce      Buffer containing the nonce used to encrypt
     *                   the {@code ciphertext}.
     * @param ciphertext Buffer containing the ciphertext to be decrypted.
     * @param ciphertextSize  Amount of bytes in {@code ciphertext} that
     *                   should be decrypted.
     * @param tag        Buffer containing the authentication tag to
     *                   check against.
     * @param message    Buffer where the decrypted message will be stored.
     * @return Boolean result indicating if the supplied tag matches
     *         the received message tag. If the tags do not match, the decrypted
     *         message is not returned.
     */
    public final boolean decrypt(byte[] nonce, byte[] ciphertext,
                           int ciphertextSize, byte[] tag, byte[] message) {
        
        boolean result = false;
        
        // The whole nonce array is authenticated, so it must be the nonce given to encrypt, with
        // its length.
        initNonce(nonce, nonce.length);

        //----------
        // Validate method parameters.
        //----------
        if (ciphertext == null) {
            // A null ciphertext is rejected; a zero-length one is accepted, as encrypt accepts an empty message.
            throw new RuntimeException("Ciphertext must be a non-null value");
        }
        
        // The ciphertext is MACed and the tag checked before any plaintext is produced. CTR runs
        // only when verifyTag succeeds, so on failure message is left unwritten.
        ciphertextMac.update(ciphertext, ciphertextSize);
        result = verifyTag(tag);

        if (result) {
            
            //----------
            // Validate method parameters.
            //----------
            if (message == null) {
                throw new RuntimeException(
                    "Buffer(s) must be non-null values");
            }
            ctr.process(ciphertext, ciphertextSize, message);
        }

        return result;
    }

}

package sec;

import unnamed.BufferedHash;
import unnamed.ByteUtils2;
import unnamed.Sha1Digest;

/**
 * Base class for HMAC computations over a {@code BufferedHash}.
 * 
 */
public class Hmac {

    /**
     * An Hmac has a block size of 512 bits. Since this module deals in bytes,
     * the block size is 64 bytes.
     */
    public static final int BLOCK_SIZE = 64;

    public byte[] key;

    public byte[] pad;

    public int keyLength;

    private BufferedHash digest;

    /**
     * Creates an HMAC over the given digest.
     *
     * @param hostDigest Digest algorithm employed by the Hmac.
     */
    public Hmac(BufferedHash hostDigest) {
        digest = hostDigest;
        // Key and pad are one 64-byte block each. Keys longer than a block are refused, not hashed
        // down.
        key = new byte[BLOCK_SIZE];
        pad = new byte[BLOCK_SIZE];
        keyLength = 0;
    }

    /**
     * Clears this transform.
     */
    private void reset() {
        ByteUtils2.fill(pad, (byte) 0);
        ByteUtils2.fill(key, (byte) 0);
        keyLength = 0;
    }

    /**
     * Feeds all bytes of {@code perPacketKey} to the digest.
     *
     * @param perPacketKey Buffer containing the bytes to be used.
     */
    private void setKey(byte[] perPacketKey) {
        // This overload does not set key. It passes the bytes to update as message data.
        update(perPacketKey, perPacketKey.length);
    }

    /**
     * Initializes the secret key bytes.
     *
     * @param perPacketKey  Buffer containing the bytes with the key; the buffer must be
     * at least as big as the key length.
     * @param bytesToUse  Number of bytes of {@code perPacketKey} that should actually be used
     * by this transform. This is useful when the secret key buffer is larger
     * than the desired key length.
     */
    private void setKey(byte[] perPacketKey, int bytesToUse) {

        ByteUtils2.fill(pad, (byte) 0);
        ByteUtils2.fill(key, (byte) 0);

        keyLength = 0;

        //----------
        // Validate size of key material.
        //----------
        if (bytesToUse > Hmac.BLOCK_SIZE) {
            throw new RuntimeException("Key has " + bytesToUse
                    + " bytes, but maximum allowed is " + Hmac.BLOCK_SIZE);
        }

        keyLength = bytesToUse;
        // Only keyLength bytes are copied. The rest of key stays zero from the fill, which pads a
        // short key.
        System.arraycopy(perPacketKey, 0, key, 0, keyLength);
        startInner();
    }

    /**
     * Starts the inner hash with the key XORed with the inner pad.
     */
    public final void startInner() {

        //----------
        // Popullate pad with the correct
        // inner key value.
        //----------
        ByteUtils2.fill(pad, (byte) 0x36);
        // Bytes past keyLength keep plain 0x36, the same as XOR with the zero padding.
        for (int i = 0; i < keyLength; i++) { // XOR key with ipad
            pad[i] ^= key[i];
        }

        digest.reset();
        digest.update(pad, 0, BLOCK_SIZE);
    }

    /**
     * Finishes the computation and stores the MAC in {@code tag}.
     *
     * @param tag Buffer where the tag will be stored.
     */
    public final void finish(byte[] tag) {
        // pad is reused for the outer block, and startInner rebuilds the inner block at the end.
        byte[] H = pad;

        //----------
        // Compute H = H(K xor ipad, text).
        //----------
        digest.digest(tag); // Complete the inner hash

        //----------
        // Compute H(K xor opad, H(K xor ipad, text))
        //----------
        ByteUtils2.fill(H, (byte) 0x5c); // XOR the key with opad
        for (int i = 0; i < keyLength; i++) {
            H[i] ^= key[i];
        }

        digest.reset();
        digest.update(H, 0, BLOCK_SIZE);
        // The inner hash length is taken as Sha1Digest.DIGEST_LENGTH, so tag must hold at least
        // that many bytes.
        digest.update(tag, 0, Sha1Digest.DIGEST_LENGTH);
        // The inner hash is restarted afterwards, so the same key serves the next message without
        // setting it again.
        digest.digest(tag); // Complete the outer hash

        //----------
        // Restart the inner hash for
        // the next message.
        //----------
        this.startInner();
    }

    /**
     * Feeds computation with the input message {@code bytes}.
     *
     * @param bytes  Buffer containing the input message bytes.
     * @param bytesToUse Number of bytes in {@code bytes} that should be used.
     */
    public final void update(byte[] bytes, int bytesToUse) {
        digest.update(bytes, 0, bytesToUse);
    }

}

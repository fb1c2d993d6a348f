/*
 * Specializes the HMAC computation to run over a SHA-1 digest.
 */
package sec;

import unnamed.Sha1Digest;

public final class HmacSha1 extends Hmac {

    /**
     * Default constructor.
     *
     */
    public HmacSha1() {
        // Each instance gets its own digest, so instances share no hashing state.
        super(new Sha1Digest());
    }

}

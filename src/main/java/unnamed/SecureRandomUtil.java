/*
 * Static helpers that fill byte arrays from a SHA1PRNG SecureRandom, with a new instance on each
 * call.
 */
package unnamed;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class SecureRandomUtil {
    public static byte[] randomBytes(int count) {
        try {
            byte[] random = new byte[count];
            byte[] seedBytes = new byte[4];
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            rnd.nextBytes(seedBytes);
            rnd.nextBytes(random);
            return random;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void fillRandom(byte[] bytes) {
        try {
            byte[] seedBytes = new byte[4];
            SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
            rnd.nextBytes(seedBytes);
            rnd.nextBytes(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}

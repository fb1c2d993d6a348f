/*
 * Makes a random token: 130 SecureRandom bits written in base 32, up to 26 characters (130 / 5),
 * fewer when leading bits are zero.
 */
package br.com.elnoza.kit.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomGenerator {
    public static String generateRandomString() {
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
}

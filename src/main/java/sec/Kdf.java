/*
 * Computes X25519 scalar multiplication with BigInteger arithmetic modulo 2^255 - 19, writing the
 * result little-endian into the first 32 bytes of out. The two-argument form multiplies by the
 * fixed base value; the three-argument form multiplies by the peer's public value.
 */
package sec;

import java.math.BigInteger;

/**
 * Key agreement on Curve25519 (X25519, RFC 7748): 32-byte little-endian values.
 */
public final class Kdf {

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);
    private static final byte[] BASE = { 9 };

    /** Public value of the private value {@code in}. */
    public static void derive(final byte[] out, final byte[] in) {
        derive(out, in, BASE);
    }

    /** Shared secret of the private value {@code in} and the other side's public value {@code salt}. */
    public static void derive(final byte[] out, final byte[] in, final byte[] salt) {
        // Clamps a copy of the first 32 bytes, leaving in unchanged: the low three bits are
        // cleared, bit 255 is cleared and bit 254 is set.
        final byte[] k = new byte[32];
        System.arraycopy(in, 0, k, 0, 32);
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        // The peer value's top bit is ignored, and the value is then reduced into the field.
        final BigInteger x1 = decode(salt).clearBit(255).mod(P);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        // A Montgomery ladder from bit 254 down to bit 0. The swap before and after each step,
        // driven by the key bit, keeps the two points one multiple apart.
        for (int t = 254; t >= 0; t--) {
            if (((k[t >>> 3] >>> (t & 7)) & 1) != 0) {
                BigInteger s = x2; x2 = x3; x3 = s;
                s = z2; z2 = z3; z3 = s;
            }
            final BigInteger a = x2.add(z2), aa = a.multiply(a).mod(P);
            final BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(P);
            final BigInteger e = aa.subtract(bb);
            final BigInteger da = x3.subtract(z3).multiply(a), cb = x3.add(z3).multiply(b);
            x3 = da.add(cb).pow(2).mod(P);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
            if (((k[t >>> 3] >>> (t & 7)) & 1) != 0) {
                BigInteger s = x2; x2 = x3; x3 = s;
                s = z2; z2 = z3; z3 = s;
            }
        }
        // Computes x2 / z2 via z2^(P-2). toByteArray is big-endian and may carry a sign byte, so
        // the low 32 bytes are copied reversed, with zero fill when the result is shorter.
        final byte[] r = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P).toByteArray();
        java.util.Arrays.fill(out, 0, 32, (byte) 0);
        for (int i = 0; i < 32 && i < r.length; i++) {
            out[i] = r[r.length - 1 - i];
        }
    }

    private static BigInteger decode(final byte[] le) {
        // A leading zero byte keeps the value non-negative; bytes past the 32nd are ignored.
        final byte[] be = new byte[33];
        for (int i = 0; i < le.length && i < 32; i++) {
            be[32 - i] = le[i];
        }
        return new BigInteger(be);
    }
}

package sec;

import unnamed.ByteUtils2;
import unnamed.Sha1Digest;

/**
 * HMAC-based One-Time Passwords.
 */
public final class Hotp {

    /**
     * generateHotp limits e to 1..8, so the result is at most 100000000 and fits an int.
     */
    private static int pow10(int e) {
        int result = 1;
        for (int i = 0; i < e; i++) {
            result *= 10;
        }
        return result;
    }

    /**
     * Compute the Luhn check digit.
     * 
     * @param v  value of the HOTP code.
     * @param d  number of digits of the HOTP code.
     * 
     * @return the Luhn check digit.
     */
    private static int luhnCheckDigit(long v, int d) {
        int sum = 0;
        // The rightmost digit is doubled first because the check digit will be appended after it.
        boolean doubled = true;

        while (d-- > 0) {

            int digit = (int) (v % 10); /* least significant first */

            v /= 10; /* shift */

            if (doubled) {
                // Each doubled digit has its two digits summed: 7 gives 14, then 1 + 4 = 5.
                switch (digit) {
                case 0:
                    digit = 0;
                    break;
                case 1:
                    digit = 2;
                    break;
                case 2:
                    digit = 4;
                    break;
                case 3:
                    digit = 6;
                    break;
                case 4:
                    digit = 8;
                    break;
                case 5:
                    digit = 1;
                    break;
                case 6:
                    digit = 3;
                    break;
                case 7:
                    digit = 5;
                    break;
                case 8:
                    digit = 7;
                    break;
                case 9:
                    digit = 9;
                    break;
                default:
                    digit = 0;
                    break;
                }
            }
            sum += digit;
            doubled = !doubled;
        }

        int ck = sum % 10;

        // This gives the digit that brings the total to a multiple of 10: a sum of 23 gives 7, and
        // a sum of 30 gives 0.
        return (ck > 0 ? 10 - ck : ck); /* complement and remainder */
    }

    /**
     * This method generates an OTP value for the given
     * set of parameters.
     * 
     * @param key          the shared secret
     * @param counter      the counter that moves on a per-use basis
     * @param digits       the number of digits in the OTP, not
     *                     including the checksum, if any
     * @param addChecksum  a flag that indicates if a checksum digit
     *                     will be appended to the OTP
     * @param truncationOffset  the offset into the MAC result to
     *                     begin truncation.  If this value is
     *                     out of the range of 0..15, then dynamic
     *                     truncation will be used.
     *                     Dynamic truncation is when the last 4
     *                     bits of the last byte of the MAC are
     *                     used to determine the start offset.
     * @return A numeric String in base 10 that includes the checksum
     *         digit, if requested
     */
    private static String generateHotp(byte[] key, int counter, int digits,
            boolean addChecksum, int truncationOffset) {

        // First 8 bytes are for the movingFactor
        byte[] text = new byte[8];

        // counter must be non-negative and digits in 1..8.
        if (counter < 0 || digits <= 0 || digits > 8) {
            throw new RuntimeException("Invalid parameters");
        }

        int result;

        // # of characters for the OTP, including the check digit if any
        int requiredDigits = (addChecksum ? (digits + 1 /* # digits plus Luhn */)
                : digits);

        // Counter must be converted to bytes, most significant first.
        int i = text.length;
        // The counter becomes an 8-byte big-endian value. Because counter is a non-negative int,
        // the first four bytes are always zero: 258 gives 00 00 00 00 00 00 01 02.
        while (i-- > 0)
        {
            text[i] = (byte) (counter & 0xFF);
            counter >>>= 8;
        }

        // Get the HMAC of the counter bytes based upon the shared secret
        //
        byte[] hash = new byte[Sha1Digest.DIGEST_LENGTH];
        Hmac hmac = new HmacSha1();

        i = key.length;
        // These are the same steps as the private Hmac.setKey, done through the public fields. A
        // key over 64 bytes throws.
        ByteUtils2.fill(hmac.pad, (byte) 0);
        ByteUtils2.fill(hmac.key, (byte) 0);

        hmac.keyLength = 0;

        // Make sure the key size fits.
        if (i > Hmac.BLOCK_SIZE) {
            throw new RuntimeException("Key has " + i
                    + " bytes, but maximum allowed is " + Hmac.BLOCK_SIZE);
        }

        hmac.keyLength = i;

        System.arraycopy(key, 0, hmac.key, 0, hmac.keyLength);

        hmac.startInner();
        hmac.update(text, text.length);
        hmac.finish(hash);

        // The low 4 bits of the last MAC byte give the dynamic offset.
        int dynamicTruncationOffset;
        // The low nibble gives an offset of 0..15. Explicit offsets are kept only in 0..15,
        // because hash.length - 4 is 16 for the 20-byte result. Either way, the four bytes read fit,
        // and 0x7f then clears the top bit so the value is non-negative before the modulus.
        dynamicTruncationOffset = hash[hash.length - 1] & 0xf;

        // Use dynamic truncation if the given offset is out of range.
        //
        if (truncationOffset < 0 || truncationOffset >= (hash.length - 4)) {
            truncationOffset = dynamicTruncationOffset;
        }

        // Take 31 bits at the offset and reduce them
        // to the requested number of digits.
        result = ((hash[truncationOffset] & 0x7f) << 24
                | (hash[truncationOffset + 1] & 0xff) << 16
                | (hash[truncationOffset + 2] & 0xff) << 8
                | (hash[truncationOffset + 3] & 0xff))
                % pow10(digits);

        // Append the Luhn check digit, if requested.
        if (addChecksum) {
            // The check digit is computed over digits digits and appended last: result 123456 with
            // check digit c becomes 123456 * 10 + c.
            result = luhnCheckDigit(result, digits) + result * 10;
        }

        StringBuffer retValue = new StringBuffer();

        retValue.append(result);

        // Leading zeros are restored: a 6-digit code whose value is 4321 becomes "004321".
        while (retValue.length() < requiredDigits) { // Prepend 0 to make up
                                                         // the
            retValue.insert(0, '0'); // difference between required and
                                     // calculated length
        }

        return retValue.toString();

    }

    /**
     * The same table as the switch in luhnCheckDigit: 6 gives 12, then 3. Values outside 1..9 give
     * 0.
     */
    private static int luhnDouble(int digit) {

        int value = 0;

        switch (digit) {
        case 1:
            value = 2;
            break;
        case 2:
            value = 4;
            break;
        case 3:
            value = 6;
            break;
        case 4:
            value = 8;
            break;
        case 5:
            value = 1;
            break;
        case 6:
            value = 3;
            break;
        case 7:
            value = 5;
            break;
        case 8:
            value = 7;
            break;
        case 9:
            value = 9;
            break;
        default:
            value = 0;

        }

        return value;

    }
}

/*
 * Builds a counter-based one-time password. The counter becomes 8 big-endian bytes that are MACed
 * with HmacSha1 under the secret. Four bytes picked by the last MAC byte are then reduced modulo
 * 10^digits and left-padded with zeros. luhnCheckDigit and doubleDigit compute a Luhn check digit
 * over the low digits of a number.
 */
package unnamed;

public final class Hotp {
	private static int pow10(int n_m) {
		int num = 1;
		for (int i = 0; i < n_m; i++) {
			num *= 10;
		}
		return num;
	}

	private static int luhnCheckDigit(long num_m, int digits_m) {
		int sum = 0;
		boolean odd = true;
		while (digits_m-- > 0) {
			int digit = (int) (num_m % 10);
			num_m /= 10;
			if (odd) {
				digit = doubleDigit(digit);
			}
			sum += digit;
			odd = !odd;
		}
		// Example: a sum of 23 gives check digit 7, and a sum of 30 gives 0.
		int midval = sum % 10;
		if (midval > 0) {
			return 10 - midval;
		} else {
			return midval;
		}
	}

	public static String generateOtp(final byte[] secretKey_m, int counter_m, final int digits_m) {
		// Capping digits at 8 keeps pow10 within int range (10^8).
		if (counter_m < 0 || digits_m <= 0 || digits_m > 8) {
			throw new RuntimeException("Invalid parameters");
		}
		byte[] msg = new byte[8];

		// counter as 8 big-endian bytes
		for (int i = 7; i >= 0; i--) {
			// The counter is a non-negative int, so the top four bytes end up zero.
			msg[i] = (byte) (counter_m & 0xff);
			counter_m >>>= 8;
		}
		byte[] hashedMessage = new byte[Sha1Digest.DIGEST_LENGTH];
		Hmac hmac = new HmacSha1();
		hmac.init(secretKey_m, secretKey_m.length);
		hmac.update(msg, 8);
		hmac.doFinal(hashedMessage);
		// dynamic truncation: the low nibble of the last byte selects a 31-bit value
		int offset = hashedMessage[hashedMessage.length - 1] & 0x0F;
		// Masking the first byte with 0x7F clears the sign bit, which keeps binData and its
		// remainder non-negative.
		int binData =
				((hashedMessage[offset] & 0x7F) << 24) | ((hashedMessage[offset + 1] & 0xFF) << 16)
						| ((hashedMessage[offset + 2] & 0xFF) << 8) | (hashedMessage[offset + 3] & 0xff);
		// Example: binData 1234567890 with 6 digits gives 567890.
		int otp = (binData % pow10(digits_m));
		StringBuffer padded = new StringBuffer();
		padded.append(otp);
		// Example: otp 42 with 6 digits becomes "000042".
		while (padded.length() < digits_m) {
			padded.insert(0, '0'); 
		}
		return padded.toString();
	}
	

	/**
	 * Maps d to the digit sum of 2d, e.g. 7 → 14 → 5.
	 */
	private static int doubleDigit(int digit_m) {
		int result = 0;
		switch (digit_m) {
		case 0:
			result = 0;
			break;
		case 1:
			result = 2;
			break;
		case 2:
			result = 4;
			break;
		case 3:
			result = 6;
			break;
		case 4:
			result = 8;
			break;
		case 5:
			result = 1;
			break;
		case 6:
			result = 3;
			break;
		case 7:
			result = 5;
			break;
		case 8:
			result = 7;
			break;
		case 9:
			result = 9;
			break;
		}
		return result;
	}
}

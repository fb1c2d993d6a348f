package unnamed;

import java.math.BigInteger;

/**
 * Representa bytes como dígitos decimais.
 */
public final class DecimalEncoder {

    /**
     * Os bytes, lidos como inteiro sem sinal (MSB primeiro), módulo 10^digits, com zeros à
     * esquerda até digits dígitos.
     */
    public static String toDecimal(final byte[] data, final int digits) {
        final StringBuffer s = new StringBuffer(new BigInteger(1, data).mod(BigInteger.TEN.pow(digits)).toString());
        while (s.length() < digits) {
            s.insert(0, '0');
        }
        return s.toString();
    }
}

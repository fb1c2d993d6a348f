/*
 * Tests that CMC7StringParser finds the three CMC7 bands in a line with noise around them. It must
 * also reject a band 3 whose check digit is wrong, which CMC7's own checks also flag.
 */
package br.com.quatelio.cmc7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CMC7StringParserTest {

    /** Monta a linha lida de um cheque: !banda1!banda2^banda3/ com ruído em volta. */
    private static String linha(CMC7 cmc7) {
        String[] b = cmc7.toStringArray();
        // The "x " and " y" around the bands are noise the parser must skip.
        return "x !" + b[0] + "!" + b[1] + "^" + b[2] + "/ y";
    }

    @Test
    public void leCMC7ValidoDeUmaLinhaComRuido() {
        CMC7 gerado = new CMC7("237", "1234", "0000123456", "018", "5", "000012");
        assertTrue(gerado.valido());

        CMC7 lido = new CMC7StringParser().parseLine(linha(gerado));

        assertTrue(lido.valido());
        assertEquals("237", lido.getBanco());
        assertEquals("1234", lido.getAgencia());
        assertEquals("0000123456", lido.getConta());
        assertEquals("000012", lido.getCheque());
        assertEquals(gerado.getDv1(), lido.getDv1());
    }

    @Test
    public void digitoVerificadorErradoNaoValida() {
        String[] b = new CMC7("237", "1234", "0000123456", "018", "5", "000012").toStringArray();
        // The character at index 11 is treated as band 3's check digit.
        int dv3 = b[2].charAt(11) - '0';
        // (dv3 + 1) % 10 always changes the digit; 9, for example, becomes 0.
        String banda3 = b[2].substring(0, 11) + (dv3 + 1) % 10;

        CMC7 lido = new CMC7(b[0], b[1], banda3);

        assertFalse(lido.isBanda3ok());
        assertFalse(lido.valido());
        // An invalid line parses to null, not to a CMC7 marked invalid.
        assertNull(new CMC7StringParser().parseLine("!" + b[0] + "!" + b[1] + "^" + banda3 + "/"));
    }
}

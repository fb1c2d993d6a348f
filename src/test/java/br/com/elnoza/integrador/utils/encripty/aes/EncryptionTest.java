/*
 * Round-trips a password through Encryption and checks that decrypt throws
 * GeneralSecurityException for a ciphertext with one changed character, for a different password,
 * and for a string without the expected format. Salt and IV are fields, so JUnit creates fresh
 * ones for each test method.
 */
package br.com.elnoza.integrador.utils.encripty.aes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

/** Cifra das senhas guardadas: ida e volta, e recusa de texto alterado ou de outra chave. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    private final String salt = AesCBCWithIntegrity.saltString(AesCBCWithIntegrity.generateSalt());
    private final byte[] iv = AesCBCWithIntegrity.generateIv();

    @Test
    public void cifraEDecifraASenha() throws Exception {
        Encryption encryption = Encryption.getDefault("aparelho", salt, iv);
        String cifrado = encryption.encrypt("senha 1234");
        assertNotEquals("senha 1234", cifrado);
        assertEquals("senha 1234", Encryption.getDefault("aparelho", salt, iv).decrypt(cifrado));
    }

    @Test
    public void recusaTextoAlteradoOuOutraChave() throws Exception {
        String cifrado = Encryption.getDefault("aparelho", salt, iv).encrypt("senha 1234");
        // The ciphertext is read as colon-separated parts, and the third part is the one altered.
        String[] partes = cifrado.split(":");
        char c = partes[2].charAt(0);
        // The first character of the third part is swapped: an 'A' becomes 'B' and anything else
        // becomes 'A'. The result always differs from the original but keeps the same format.
        String alterado = partes[0] + ":" + partes[1] + ":" + (c == 'A' ? 'B' : 'A') + partes[2].substring(1);

        assertRecusa(Encryption.getDefault("aparelho", salt, iv), alterado);
        assertRecusa(Encryption.getDefault("outro aparelho", salt, iv), cifrado);
        assertRecusa(Encryption.getDefault("aparelho", salt, iv), "sem formato");
    }

    /**
     * Passes only when decrypt throws GeneralSecurityException. The AssertionError raised by fail
     * is not caught by that catch, so a successful decrypt fails the test.
     */
    private static void assertRecusa(Encryption encryption, String texto) {
        try {
            encryption.decrypt(texto);
            fail("decifrou " + texto);
        } catch (GeneralSecurityException esperado) {
            // MAC ou formato recusado
        }
    }
}

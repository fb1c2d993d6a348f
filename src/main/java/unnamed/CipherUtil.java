package unnamed;

/**
 * Textos das mensagens de erro. Os textos originais não vieram no código; o texto recebido é
 * devolvido como está.
 */
public final class CipherUtil {

    public static String decrypt(final String texto) {
        return texto;
    }
}

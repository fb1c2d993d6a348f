package unnamed;

/**
 * Chave de um perfil: a chave em claro (32 bytes, só em memória enquanto o perfil está em uso)
 * e a mesma chave cifrada com a chave derivada do PIN (160 bytes, a parte que é gravada).
 */
public final class CipherContext {

    /** contador da chave */
    public short counter;

    /** indica chave completa (ativada) */
    public boolean flag;

    private byte[] key;

    private byte[] sealedKey;

    public CipherContext() {
    }

    public CipherContext(final byte[] key, final short counter, final boolean flag) {
        this.key = key;
        this.counter = counter;
        this.flag = flag;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(final byte[] key) {
        this.key = key;
    }

    public byte[] getSealedKey() {
        return sealedKey;
    }

    public void setSealedKey(final byte[] sealedKey) {
        this.sealedKey = sealedKey;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof CipherContext)) {
            return false;
        }
        final CipherContext c = (CipherContext) o;
        return c == this || (c.counter == counter && c.flag == flag
                && java.util.Arrays.equals(c.key, key) && java.util.Arrays.equals(c.sealedKey, sealedKey));
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(sealedKey) ^ counter;
    }
}

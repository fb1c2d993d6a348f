package unnamed;

/**
 * Conjunto de 16 bits (algoritmos habilitados na configuração).
 */
public final class ShortBitField {

    public short bits;

    public ShortBitField(final short bits) {
        this.bits = bits;
    }
}

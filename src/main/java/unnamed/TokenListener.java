package unnamed;

/**
 * Ouvinte da seleção de células de TokenLayout.
 */
public interface TokenListener {
}

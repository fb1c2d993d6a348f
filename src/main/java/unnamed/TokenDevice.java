package unnamed;

import br.com.quatelio.token.exception.TokenException;

/**
 * Fonte dos códigos mostrados nas posições da grade de TokenLayout.
 */
public interface TokenDevice {

    /** Código da posição (0 a 69) da grade. */
    String renderCode(int position) throws TokenException;
}

package br.com.quatelio.token.exception;

/**
 * Falha ao gerar um código do token.
 */
public class TokenException extends Exception {

    private final long janela;

    /**
     * @param janela janela de tempo em que o código foi pedido; negativa quando a data do
     * aparelho não permite calcular a janela.
     */
    public TokenException(final long janela, final String mensagem) {
        super(mensagem);
        this.janela = janela;
    }

    /**
     * Janela de tempo do pedido; negativa indica erro de data do aparelho.
     */
    public long getJanela() {
        return janela;
    }
}

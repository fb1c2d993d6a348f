package br.com.quatelio.token.inicializador;

/**
 * Recusa do serviço de inicialização. O código é o informado pelo servidor, ou
 * {@link #MENSAGEM} (resposta ilegível ou não autêntica) ou {@link #TEMPO_ESGOTADO}.
 */
public class InicializadorException extends Exception {

    public static final int MENSAGEM = -1;
    public static final int TEMPO_ESGOTADO = -2;

    private final int codigo;

    public InicializadorException(final int codigo) {
        super("Inicialização recusada: " + codigo);
        this.codigo = codigo;
    }

    public int getCodigo() {
        return codigo;
    }
}

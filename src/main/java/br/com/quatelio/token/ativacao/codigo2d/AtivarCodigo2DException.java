package br.com.quatelio.token.ativacao.codigo2d;

/**
 * Resposta ilegível do serviço de código 2D.
 */
public class AtivarCodigo2DException extends Exception {

    public AtivarCodigo2DException(final String mensagem) {
        super(mensagem);
    }
}

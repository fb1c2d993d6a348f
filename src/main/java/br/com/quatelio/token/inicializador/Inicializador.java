package br.com.quatelio.token.inicializador;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.Perfil;

import java.io.IOException;

/**
 * Obtém a configuração inicial (personalização) de um token a ser ativado.
 */
public interface Inicializador {

    /**
     * Carrega a configuração do token identificado pelo número de inicialização.
     * @param perfil perfil que será ativado.
     * @param idPersistencia número de inicialização (primeiro código de ativação).
     */
    Configuracao load(Perfil perfil, long idPersistencia) throws IOException, InicializadorException;

    /** Indica se o serviço de inicialização atende. */
    boolean disponivel() throws IOException;
}

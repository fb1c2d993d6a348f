package br.com.quatelio.token.dispositivo;

import br.com.quatelio.token.exception.TokenException;

/**
 * Dispositivo do token que mostra um código renovado a cada janela de tempo.
 */
public abstract class Dispositivo {

    /** Código atual do dispositivo. */
    public abstract String atualiza() throws TokenException;
}

package br.com.elnoza.tracking.model;

/**
 * Chave do endomarketing para o segmento: {"status": true|false}.
 */
public class Status {

    private boolean status;

    public boolean getStatus() {
        return status;
    }
}

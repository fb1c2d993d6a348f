package br.scopus.security.random;

import java.security.SecureRandom;

/**
 * Gerador de números aleatórios seguro (o da plataforma), com semente complementar.
 */
public class SCPSecureRandom extends SecureRandom {

    /** Acrescenta material à semente, sem substituir a semente existente. */
    public void addSeedMaterial(final long semente) {
        setSeed(semente);
    }
}

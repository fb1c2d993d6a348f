package br.com.quatelio.token.dados;

/**
 * Estado do PIN de um perfil.
 */
public class PIN {

    /** indica se o PIN foi definido */
    public boolean inicializado;

    /** tentativas erradas seguidas */
    public byte tentativas;

    /** valor do PIN (somente configurações antigas o guardam) */
    public int valor;
}

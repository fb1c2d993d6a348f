package br.com.quatelio.token.ativacao;

import br.com.quatelio.token.Perfil;

import unnamed.CipherContext;
import unnamed.TokenCode;

/**
 * Completa a chave de um perfil inicializado com os blocos do segundo código de ativação.
 */
public interface Ativador {

    /** Começa a ativação do perfil, cuja configuração tem a chave parcial. */
    void inicia(Perfil perfil);

    /** Aplica um bloco já conferido; false se não há ativação esperando blocos. */
    boolean adicionaBloco(TokenCode bloco);

    int blocosFaltantes();

    void cancela();

    /** Chave completa, depois do último bloco. */
    CipherContext getChaveAtivada();

    Perfil getPerfil();
}

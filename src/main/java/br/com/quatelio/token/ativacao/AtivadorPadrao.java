package br.com.quatelio.token.ativacao;

import br.com.quatelio.token.Perfil;

import java.io.UnsupportedEncodingException;

import unnamed.CipherContext;
import unnamed.Sha1Digest;
import unnamed.TokenCode;

/**
 * Ativação com um bloco: a chave do token é a chave parcial XOR a máscara do bloco.
 */
public class AtivadorPadrao implements Ativador {

    private Perfil perfil;
    private CipherContext chaveAtivada;

    @Override
    public void inicia(final Perfil perfil) {
        this.perfil = perfil;
        this.chaveAtivada = null;
    }

    @Override
    public boolean adicionaBloco(final TokenCode bloco) {
        if (blocosFaltantes() == 0) {
            return false;
        }
        final CipherContext parcial = perfil.getConfiguracao().getChaveParcial();
        chaveAtivada = new CipherContext(combina(parcial.getKey(), bloco.prefix), parcial.counter, true);
        return true;
    }

    @Override
    public int blocosFaltantes() {
        return perfil != null && chaveAtivada == null ? 1 : 0;
    }

    @Override
    public void cancela() {
        perfil = null;
        chaveAtivada = null;
    }

    @Override
    public CipherContext getChaveAtivada() {
        return chaveAtivada;
    }

    @Override
    public Perfil getPerfil() {
        return perfil;
    }

    /**
     * XOR da chave com a máscara do bloco, SHA-1(bloco || 0) || SHA-1(bloco || 1) (dígitos em
     * ASCII). Da chave parcial dá a chave do token, e da chave do token, a parcial.
     */
    public static byte[] combina(final byte[] chave, final String bloco) {
        final byte[] digitos;
        try {
            digitos = bloco.getBytes("US-ASCII");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final byte[] saida = new byte[chave.length];
        final byte[] mascara = new byte[Sha1Digest.DIGEST_LENGTH];
        final Sha1Digest sha = new Sha1Digest();
        for (int i = 0; i < saida.length; i++) {
            if (i % mascara.length == 0) {
                sha.update(digitos, 0, digitos.length);
                sha.update(new byte[] { (byte) (i / mascara.length) }, 0, 1);
                sha.digest(mascara);
            }
            saida[i] = (byte) (chave[i] ^ mascara[i % mascara.length]);
        }
        return saida;
    }
}

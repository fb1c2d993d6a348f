package br.com.quatelio.token.dispositivo;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dados.util.JanelaUtils;
import br.com.quatelio.util.Base64;

import unnamed.HmacSha1;
import unnamed.Sha1Digest;
import unnamed.TokenCodeGenerator;

/**
 * Autoriza uma transação lida de um código 2D: o código temporal de uma chave ligada à
 * mensagem, HMAC-SHA1(chave do perfil, mensagem).
 */
public class Autorizador {

    private final Perfil perfil;

    public Autorizador(final Perfil perfil) {
        this.perfil = perfil;
    }

    /**
     * Mensagem contida no texto do código 2D (Base64), ou null se o texto não é Base64 válido.
     */
    public byte[] decodificaBase64(final String texto) {
        try {
            final byte[] msg = Base64.decode(texto);
            return msg.length == 0 ? null : msg;
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** Código de autorização da mensagem na janela de tempo atual do perfil. */
    public String autoriza(final byte[] msg) {
        return codigo(perfil.getConfiguracao().getChave().getKey(), msg, JanelaUtils.janela(perfil, 0));
    }

    /** Código de autorização da mensagem para a chave e a janela informadas. */
    public static String codigo(final byte[] chave, final byte[] msg, final long janela) {
        final HmacSha1 hmac = new HmacSha1();
        hmac.init(chave, chave.length);
        hmac.update(msg, msg.length);
        final byte[] chaveMsg = new byte[Sha1Digest.DIGEST_LENGTH];
        hmac.doFinal(chaveMsg);
        return TokenCodeGenerator.codigo(chaveMsg, (int) janela);
    }
}

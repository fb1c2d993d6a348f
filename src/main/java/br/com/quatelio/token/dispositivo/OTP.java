package br.com.quatelio.token.dispositivo;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.dados.util.JanelaUtils;
import br.com.quatelio.token.exception.TokenException;

import unnamed.CipherContext;
import unnamed.TokenCodeGenerator;

/**
 * Senha de uso único temporal do perfil (o perfil precisa estar em uso, com a chave aberta).
 */
public class OTP extends Dispositivo {

    private final Perfil perfil;

    public OTP(final Perfil perfil) {
        this.perfil = perfil;
    }

    @Override
    public String atualiza() throws TokenException {
        return calculate();
    }

    /** Código da janela de tempo atual. */
    public String calculate() throws TokenException {
        return calculateWithDelay(0);
    }

    /**
     * Código da janela em que o relógio estará daqui a {@code atraso} ms.
     * @throws TokenException com janela negativa se a data do aparelho é inválida, ou com a
     * janela se o perfil não tem a chave aberta.
     */
    public String calculateWithDelay(final int atraso) throws TokenException {
        final long janela = JanelaUtils.janela(perfil, atraso);
        if (janela < 0) {
            throw new TokenException(janela, "Data inválida");
        }
        final CipherContext chave = perfil.getConfiguracao().getChave();
        if (chave == null || chave.getKey() == null) {
            throw new TokenException(janela, "Perfil sem chave");
        }
        return TokenCodeGenerator.codigo(chave.getKey(), (int) janela);
    }
}

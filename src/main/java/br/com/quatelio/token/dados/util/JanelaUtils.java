package br.com.quatelio.token.dados.util;

import br.com.quatelio.token.Perfil;

/**
 * Janelas de tempo dos códigos: a hora (ms desde 1970, mais o ajuste temporal do perfil)
 * dividida por {@link #PERIODO}.
 */
public final class JanelaUtils {

    /** duração de uma janela, em ms */
    public static final long PERIODO = 30000L;

    /**
     * Ajuste temporal que torna a janela informada a janela atual deste aparelho: o início
     * da janela menos a hora do aparelho, em ms.
     */
    public static long calculaJanela(final long janela) {
        return janela * PERIODO - System.currentTimeMillis();
    }

    /**
     * Hora do perfil, em ms: a do aparelho mais o ajuste temporal do perfil e o atraso.
     */
    public static long agora(final Perfil perfil, final long atraso) {
        return System.currentTimeMillis() + perfil.getConfiguracao().getAjusteTemporal() + atraso;
    }

    /**
     * Janela de tempo do perfil daqui a {@code atraso} ms; negativa se a hora é anterior a 1970.
     */
    public static long janela(final Perfil perfil, final long atraso) {
        final long agora = agora(perfil, atraso);
        return agora < 0 ? -1 : agora / PERIODO;
    }
}

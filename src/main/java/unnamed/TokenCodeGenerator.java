package unnamed;

import br.com.quatelio.token.dados.util.JanelaUtils;

/**
 * Códigos temporais do token: HOTP (HMAC-SHA1, {@link #DIGITOS} dígitos) da chave sobre o
 * número da janela de tempo.
 */
public final class TokenCodeGenerator {

    /** dígitos de um código */
    public static final int DIGITOS = 6;

    /** janelas procuradas em cada sentido no ressincronismo (duas horas) */
    private static final int ALCANCE = 240;

    /** Código da chave para a janela de tempo informada. */
    public static String codigo(final byte[] chave, final int janela) {
        return Hotp.generateOtp(chave, janela, DIGITOS);
    }

    /**
     * Sem ressincronismo, devolve o código de {@code timestamp}, tomado como janela de tempo.
     * No ressincronismo, {@code timestamp} é um código que a chave gerou na janela do relógio
     * do servidor, e o retorno é essa janela, procurada em torno da janela atual do aparelho.
     * @throws NumberFormatException se nenhuma janela ao alcance gera o código.
     */
    public static long generateCode(final CipherContext chave, final int timestamp, final boolean ressincronismo) {
        if (!ressincronismo) {
            return Long.parseLong(codigo(chave.getKey(), timestamp));
        }
        final long atual = System.currentTimeMillis() / JanelaUtils.PERIODO;
        for (int d = 0; d <= ALCANCE; d++) {
            for (int sinal = 1; sinal >= -1; sinal -= 2) {
                final long janela = atual + sinal * d;
                if (Integer.parseInt(codigo(chave.getKey(), (int) janela)) == timestamp) {
                    return janela;
                }
            }
        }
        throw new NumberFormatException("Código de tempo não reconhecido: " + timestamp);
    }
}

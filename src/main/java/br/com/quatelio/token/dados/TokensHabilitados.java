package br.com.quatelio.token.dados;

/**
 * Tipos de token habilitados na configuração, um bit cada.
 */
public class TokensHabilitados {

    /** bit do token temporal (OTP) */
    public static final byte TEMPORAL = 0x10;

    public byte mascara;

    public TokensHabilitados() {
    }

    public TokensHabilitados(final byte mascara) {
        this.mascara = mascara;
    }

    /** Indica se o token temporal (OTP) está habilitado. */
    public boolean temporal() {
        return (mascara & TEMPORAL) != 0;
    }
}

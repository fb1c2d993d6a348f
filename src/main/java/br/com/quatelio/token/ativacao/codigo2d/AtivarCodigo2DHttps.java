package br.com.quatelio.token.ativacao.codigo2d;

import android.content.Context;

import br.com.quatelio.token.Perfil;
import br.com.quatelio.token.inicializador.InicializadorHttps;

import java.io.IOException;

/**
 * Relata ao serviço de ativação que o perfil passou a usar códigos 2D (protocolo descrito em
 * InicializadorHttps).
 */
public class AtivarCodigo2DHttps {

    private final String url;
    private int timeout = 30000;

    public AtivarCodigo2DHttps(final Context context, final String url) {
        this.url = url;
    }

    /** Tempo limite de conexão e de leitura, em ms. */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * @param otp código atual do perfil, que prova a posse da chave.
     * @return true se o servidor aceitou.
     */
    public boolean sendC2DStatus(final Perfil perfil, final boolean codigo2D, final String otp)
            throws AtivarCodigo2DException, IOException {
        final String resposta = InicializadorHttps.envia(url, "serie=" + perfil.getConfiguracao().getNumSerie()
                + "&codigo2d=" + (codigo2D ? 1 : 0) + "&otp=" + otp, timeout);
        final String codigo = InicializadorHttps.campo(resposta, "codigo");
        if (codigo == null || !codigo.matches("-?\\d+")) {
            throw new AtivarCodigo2DException("Resposta inválida: " + resposta);
        }
        return Integer.parseInt(codigo) == 0;
    }
}

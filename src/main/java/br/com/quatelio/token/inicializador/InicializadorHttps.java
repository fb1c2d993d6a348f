package br.com.quatelio.token.inicializador;

/*
 * Protocolo do serviço de ativação (URL urlToken das configurações). Pedidos: POST, corpo
 * application/x-www-form-urlencoded em UTF-8; respostas: HTTP 200, texto UTF-8
 * "chave=valor;chave=valor", sempre com "codigo" (0 = sucesso; outro número = recusa).
 *
 * op=disponivel                                    -> codigo=0 se o serviço atende.
 * op=inicializa&codigo=<10 dígitos>&codigo2d=<0|1> -> codigo=0;config=<hex> ou codigo=<n>.
 *   codigo: primeiro código de ativação (número de inicialização); codigo2d: 1 se o aparelho
 *   lê códigos 2D. Recusas lidas pelo aplicativo: 1 e 6 código errado, 2 erro de E/S,
 *   5 código expirado, 8 código inválido.
 *   config: envelope EAX (sec.EaxEnvelope: semente 96 bytes, nonce 16, tag 16, cifrado), com
 *   chave = os 16 primeiros bytes do SHA-1 dos 10 dígitos em ASCII. Aberto, é a
 *   personalização lida por LightConfiguracao.loadEncrypted, inteiros MSB primeiro:
 *   flag(1, 0) contador(2) chaveParcial(32) numSerie(8) tokens(1, 0x10 = OTP)
 *   parametrosInterface(4) algoritmos(2) codigo2D(1) tabela(resto, pode ser vazia).
 *   chaveParcial = semente do token XOR máscara do bloco (AtivadorPadrao.combina); o segundo
 *   código de ativação é o bloco de 6 dígitos mais 2 verificadores (KeyedCipher.encryptString).
 *
 * Relato do código 2D (AtivarCodigo2DHttps, outra URL):
 * serie=<numSerie>&codigo2d=<0|1>&otp=<6 dígitos> -> codigo=0 aceito, outro número recusado.
 *   otp: código temporal da semente (TokenCodeGenerator.codigo, janela = ms desde 1970 / 30000)
 *   calculado 3,7 s adiante; o servidor aceita a janela dele e as vizinhas.
 */

import android.content.Context;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.Perfil;
import br.com.quatelio.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import sec.EaxEnvelope;
import unnamed.LightConfiguracao;
import unnamed.Sha1Digest;

/**
 * Inicializador que obtém a configuração do serviço de ativação por HTTPS.
 */
public class InicializadorHttps implements Inicializador {

    private final String url;
    private int timeout = 30000;
    private boolean codigo2D;

    public InicializadorHttps(final Context context, final String url) {
        this.url = url;
    }

    /** Tempo limite de conexão e de leitura, em ms. */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /** Informa ao servidor se o aparelho lê códigos 2D. */
    public void setCodigo2D(final boolean codigo2D) {
        this.codigo2D = codigo2D;
    }

    @Override
    public boolean disponivel() throws IOException {
        return "0".equals(campo(envia(url, "op=disponivel", timeout), "codigo"));
    }

    @Override
    public Configuracao load(final Perfil perfil, final long idPersistencia) throws IOException, InicializadorException {
        final String codigo = String.valueOf(10000000000L + idPersistencia).substring(1);
        final String resposta;
        try {
            resposta = envia(url, "op=inicializa&codigo=" + codigo + "&codigo2d=" + (codigo2D ? 1 : 0), timeout);
        } catch (final SocketTimeoutException e) {
            throw new InicializadorException(InicializadorException.TEMPO_ESGOTADO);
        }
        final int status;
        try {
            status = Integer.parseInt(campo(resposta, "codigo"));
        } catch (final NumberFormatException e) {
            throw new InicializadorException(InicializadorException.MENSAGEM);
        }
        if (status != 0) {
            throw new InicializadorException(status);
        }
        final String config = campo(resposta, "config");
        final byte[] envelope = config == null ? new byte[0] : ByteUtils.hexToByteArray(config);
        if (envelope.length <= 128) {
            throw new InicializadorException(InicializadorException.MENSAGEM);
        }
        final byte[] chave = new byte[Sha1Digest.DIGEST_LENGTH];
        final byte[] digitos = codigo.getBytes("US-ASCII");
        final Sha1Digest sha = new Sha1Digest();
        sha.update(digitos, 0, digitos.length);
        sha.digest(chave);
        final byte[] chave16 = new byte[16];
        System.arraycopy(chave, 0, chave16, 0, 16);
        final byte[] personalizacao = new byte[envelope.length - 128];
        if (!EaxEnvelope.open(envelope, personalizacao, chave16)) {
            throw new InicializadorException(InicializadorException.MENSAGEM);
        }
        return new LightConfiguracao(personalizacao, true);
    }

    /** Envia o formulário por POST e devolve o corpo da resposta. */
    public static String envia(final String url, final String formulario, final int timeout) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            http.setRequestMethod("POST");
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            final OutputStream os = http.getOutputStream();
            os.write(formulario.getBytes("UTF-8"));
            os.close();
            final InputStream is = http.getInputStream();
            final ByteArrayOutputStream corpo = new ByteArrayOutputStream();
            final byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf)) != -1) {
                corpo.write(buf, 0, n);
            }
            is.close();
            return corpo.toString("UTF-8");
        } finally {
            http.disconnect();
        }
    }

    /** Valor do campo na resposta "chave=valor;chave=valor", ou null. */
    public static String campo(final String resposta, final String nome) {
        for (final String par : resposta.trim().split(";")) {
            final int i = par.indexOf('=');
            if (i > 0 && par.substring(0, i).trim().equals(nome)) {
                return par.substring(i + 1).trim();
            }
        }
        return null;
    }
}

package token;

import br.com.quatelio.token.ativacao.AtivadorPadrao;
import br.com.quatelio.token.dados.TokensHabilitados;
import br.com.quatelio.token.dados.util.JanelaUtils;
import br.com.quatelio.token.dispositivo.Autorizador;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import sec.EaxEnvelope;
import unnamed.ByteWriter;
import unnamed.KeyedCipher;
import unnamed.TokenCodeGenerator;

/**
 * Server-side helper for the token activation stand-in (pure Java): builds the answers that
 * InicializadorHttps and AtivarCodigo2DHttps read (protocol in the comment at the top of
 * InicializadorHttps) from a token's data: the 10-digit first activation code, the 32-byte
 * seed, the 6-digit block of the second code and the serial number.
 */
public final class AtivacaoToken {

    private AtivacaoToken() {
    }

    /** Second activation code the user types: the 6-digit block and its 2 check digits. */
    public static String segundoCodigo(String bloco) {
        return bloco + new KeyedCipher().encryptString(bloco);
    }

    /** Answer to op=inicializa for a known first code: "codigo=0;config=HEX". */
    public static String respostaInicializacao(String codigo1, byte[] semente, String bloco, long numSerie,
            boolean codigo2D) {
        ByteWriter w = new ByteWriter();
        w.writeBoolean(false);
        w.writeShort((short) 1);
        w.writeBytes(AtivadorPadrao.combina(semente, bloco));
        w.writeLong(numSerie);
        w.writeByte(TokensHabilitados.TEMPORAL);
        w.writeInt(0);
        w.writeShort((short) 0);
        w.writeBoolean(codigo2D);
        byte[] config = w.toByteArray();
        byte[] chave = new byte[16];
        System.arraycopy(sha1(codigo1.getBytes(StandardCharsets.US_ASCII)), 0, chave, 0, 16);
        SecureRandom random = new SecureRandom();
        byte[] seed = new byte[96];
        byte[] nonce = new byte[16];
        random.nextBytes(seed);
        random.nextBytes(nonce);
        byte[] envelope = new byte[config.length + 128];
        EaxEnvelope.sealMessage(config, envelope, chave, seed, nonce);
        StringBuilder hex = new StringBuilder("codigo=0;config=");
        for (byte b : envelope) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    /** The token's OTP at the given time (ms since 1970); check the windows next to it too. */
    public static String otp(byte[] semente, long tempo) {
        return TokenCodeGenerator.codigo(semente, (int) (tempo / JanelaUtils.PERIODO));
    }

    /** The authorisation code of a 2D-code message at the given time (ms since 1970). */
    public static String autorizacao(byte[] semente, byte[] mensagem, long tempo) {
        return Autorizador.codigo(semente, mensagem, tempo / JanelaUtils.PERIODO);
    }

    private static byte[] sha1(byte[] dados) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(dados);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

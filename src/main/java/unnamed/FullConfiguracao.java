package unnamed;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.dados.PIN;
import br.com.quatelio.token.dados.TokensHabilitados;

import java.io.IOException;

/**
 * Esta classe representa todos os dados gravados no token. A classe
 * LightConfiguracao provê uma parte desses dados para o aplicativo.
 */
public final class FullConfiguracao extends Configuracao {

    /**
     * Construtor baseado em bytes serializados, com flag para desencriptá-los.
     * @param bytes bytes serializados da classe
     * @throws IOException
     */
    public FullConfiguracao(final byte[] bytes) throws IOException {
        super(bytes, false);
    }

    /**
     * Inicializa objeto a partir de vetor de bytes descriptografados.
     * @throws IOException
     */
    @Override
    protected final void loadPlain(final byte[] bytes) throws IOException {
        final ByteReader reader = new ByteReader(bytes);
        final boolean flag = reader.readBoolean();
        final short counter = reader.readShort();
        final byte[] partialKey = reader.readBytes(32);
        chaveParcial = new CipherContext(partialKey, counter, flag);
        final boolean fullFlag = reader.readBoolean();
        final short fullCounter = reader.readShort();
        final byte[] fullKey = reader.readBytes(32);
        if (fullFlag) {
            chave = new CipherContext(fullKey, fullCounter, fullFlag);
        } /* keep the null otherwise... */
        numSerie = reader.readLong();
        contador = reader.readInt();
        pin = new PIN();
        pin.valor = reader.readInt();
        pin.inicializado = reader.readBoolean();
        pin.tentativas = reader.readByte();
        modoSimples = reader.readBoolean();
        ajusteTemporalInicializado = reader.readBoolean();
        ajusteTemporal = reader.readLong();
        tokens = new TokensHabilitados(reader.readByte());
        parametrosInterface = reader.readInt();
        algoritmos = new ShortBitField(reader.readShort());
        numTransacoes = reader.readByte();
        tempoSessao = reader.readByte();
        codigo2D = reader.readBoolean();
        bytesTabela = reader.readRemaining();
    }

    /**
     * Inicializa objeto a partir de vetor de bytes criptografados, usualmente o retorno
     * do token.
     * @param bytes vetor de bytes a interpretar como memória do token
     * @throws IOException
     */
    @Override
    protected final void loadEncrypted(final byte[] bytes) throws IOException {
        final ByteReader reader = new ByteReader(bytes);
        final boolean flag = reader.readBoolean();
        final short counter = reader.readShort();
        final byte[] partialKey = reader.readBytes(32);
        chaveParcial = new CipherContext(partialKey, counter, flag);
        numSerie = reader.readLong();
        tokens = new TokensHabilitados(reader.readByte());
        parametrosInterface = reader.readInt();
        algoritmos = new ShortBitField(reader.readShort());
        codigo2D = reader.readBoolean();
        bytesTabela = reader.readRemaining();
        contador = 0;
        pin = new PIN();
        modoSimples = false;
        ajusteTemporalInicializado = false;
        ajusteTemporal = 0;
        numTransacoes = 10;
        tempoSessao = 20;
    }

    /**
     * Retorna vetor de bytes serializados correspondentes ao objeto, sem encriptá-los.
     * @return vetor de bytes contendo dados do objeto
     */
    @Override
    public final byte[] byteData() {
        final ByteWriter writer = new ByteWriter();
        writer.writeBoolean(chaveParcial.flag);
        writer.writeShort(chaveParcial.counter);
        writer.writeBytes(chaveParcial.getKey());
        if (chave != null) {
            writer.writeBoolean(chave.flag);
            writer.writeShort(chave.counter);
            writer.writeBytes(chave.getKey());
        } else {
            writer.writeBoolean(false); /* sem chave completa: grava um bloco vazio */
            writer.writeShort((short) 0);
            writer.writeBytes(new byte[32]);
        }
        writer.writeLong(numSerie);
        writer.writeInt(contador);
        writer.writeInt(pin.valor);
        writer.writeBoolean(pin.inicializado);
        writer.writeByte(pin.tentativas);
        writer.writeBoolean(modoSimples);
        writer.writeBoolean(ajusteTemporalInicializado);
        writer.writeLong(ajusteTemporal);
        writer.writeByte(tokens.mascara);
        writer.writeInt(parametrosInterface);
        writer.writeShort(algoritmos.bits);
        writer.writeByte(numTransacoes);
        writer.writeByte(tempoSessao);
        writer.writeBoolean(codigo2D);
        writer.writeBytes(bytesTabela);
        return writer.toByteArray();
    }

}

package unnamed;

import br.com.quatelio.token.Configuracao;
import br.com.quatelio.token.dados.PIN;
import br.com.quatelio.token.dados.TokensHabilitados;

import java.io.IOException;

/**
 * Esta classe provê acesso a partes dos dados do token.
 */
public final class LightConfiguracao extends Configuracao {

    public LightConfiguracao() {
        super();
    }

    public LightConfiguracao(final Configuracao referencia) {
        super();
        ajusteTemporal = referencia.ajusteTemporal;
        ajusteTemporalInicializado = referencia.ajusteTemporalInicializado;
        algoritmos = referencia.algoritmos;
        bytesTabela = referencia.bytesTabela;
        codigo2D = referencia.codigo2D;
        chaveParcial = referencia.chaveParcial;
        chave = referencia.chave;
        contador = referencia.contador;
        modoSimples = referencia.modoSimples;
        numSerie = referencia.numSerie;
        numTransacoes = referencia.numTransacoes;
        parametrosInterface = referencia.parametrosInterface;
        pin = referencia.pin;
        tempoSessao = referencia.tempoSessao;
        tokens = referencia.tokens;
        bytesTabela = referencia.bytesTabela;
    }

    /**
     * Construtor baseado em um vetor de bytes da imagem serializada, com flag para desencriptá-los.
     * @param bytes array da configuração serializada
     * @param deserializar se deve dencriptar o vetor de bytes
     * @throws IOException se faltam bytes para reconstituir o estado
     */
    public LightConfiguracao(final byte[] bytes, final boolean deserializar)
            throws IOException {
        super(bytes, deserializar);
    }

    /**
     * Inicializa objeto a partir de vetor de bytes descriptografados.
     * @throws IOException
     */
    @Override
    protected final void loadPlain(final byte[] bytes) throws IOException {
        final ByteReader reader = new ByteReader(bytes);
        final boolean flag = reader.readBoolean();
        final short contadorChave = reader.readShort();
        final byte[] partialKey = reader.readBytes(32);
        chaveParcial = new CipherContext(partialKey, contadorChave, flag);
        final boolean fullFlag = reader.readBoolean();
        final short counter = reader.readShort();
        final byte[] sealedKey = reader.readBytes(160);
        if (fullFlag) {
            this.chave = new CipherContext();
            this.chave.counter = counter;
            this.chave.flag = fullFlag;
            this.chave.setSealedKey(sealedKey);
        } /* keep the null otherwise... */
        numSerie = reader.readLong();
        contador = reader.readInt();
        pin = new PIN();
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
        reader.close();
    }

    /**
     * Inicializa objeto a partir de vetor de bytes criptografados, usualmente o retorno
     * do token.
     * @param bytes vetor de bytes a interpretar como memória do token
     * @throws IOException se faltam bytes para reconstituir o estado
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
        ajusteTemporal = 0L;
        numTransacoes = 10;
        tempoSessao = 20;
        reader.close();
    }

    /**
     * Retorna vetor de bytes serializados correspondentes ao objeto.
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
            writer.writeBytes(chave.getSealedKey());
        } else {
            writer.writeBoolean(false); /* sem chave completa: grava um bloco vazio */
            writer.writeShort((short) 0);
            writer.writeBytes(new byte[160]);
        }
        writer.writeLong(numSerie);
        writer.writeInt(contador);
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

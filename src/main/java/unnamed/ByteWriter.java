package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Classe para escrever bytes em um vetor de bytes. Tem a mesma <br>
 * utilidade do ByteArrayOutputStream, mas fornece métodos adicionais. <br>
 *
 */
public final class ByteWriter {

	/** armazena os vetores de byte a serem retornados */
	private Vector vector = new Vector();

	/** tamanho do vetor completo */
	private int size = 0;

	/**
	 * Escreve um byte.
	 * @param b byte a ser escrito
	 */
	public final void writeByte(final byte b) {
		size++;
		final byte[] temp = new byte[1];
		temp[0] = b;
		vector.addElement(temp);
	}

	/**
	 * Escreve um inteiro de 4 bytes.
	 * @param i inteiro a ser escrito (MSB primeiro)
	 */
	public final void writeInt(final int i) {
		size += 4;
		final byte[] temp = new byte[4];
		ByteUtils2.writeInt(temp, 0, i);
		vector.addElement(temp);
	}

	/**
	 * Escreve um inteiro de 8 bytes.
	 * @param l inteiro a ser escrito (MSB primeiro)
	 */
	public final void writeLong(final long l) {
		size += 8;
		final byte[] temp = new byte[8];
		ByteUtils2.writeLong(temp, l);
		vector.addElement(temp);
	}

	/**
	 * Escreve um inteiro de 2 bytes.
	 * @param i inteiro a ser escrito
	 */
	public final void writeShort(final short i) {
		size += 2;
		final byte[] temp = new byte[2];
		temp[0] = (byte) (i >>> 8);
		temp[1] = (byte) i;
		vector.addElement(temp);
	}

	/**
	 * Escreve um byte representando um booleano. O byte é 1 para
	 * verdadeiro e 0 para falso.
	 * @param b booleano a ser escrito
	 */
	public final void writeBoolean(final boolean b) {
		final int blocal = b ? 1 : 0;
		size++;
		final byte[] temp = new byte[1];
		temp[0] = (byte) blocal;
		vector.addElement(temp);
	}

	/**
	 * Escreve um vetor de bytes.
	 * @param v vetor de bytes a ser escrito
	 */
	public final void writeBytes(final byte[] v) {
		size += v.length;
		final byte[] temp = new byte[v.length];
		System.arraycopy(v, 0, temp, 0, v.length);
		vector.addElement(temp);
	}

	/**
	 * Retorna todos os bytes escritos, concatenados em um único vetor.
	 * @return vetor de bytes correspondente do tamanho apropriado
	 */
	public final byte[] toByteArray() {
		final byte[] saida = new byte[size];
		int count = 0;
		final Enumeration e = vector.elements();
		while (e.hasMoreElements()) {
			final byte[] temp = (byte[]) e.nextElement();
			System.arraycopy(temp, 0, saida, count, temp.length);
			count += temp.length;
		}
		return saida;
	}

}

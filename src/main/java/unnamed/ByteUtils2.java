package unnamed;

/**
 * Funções úteis para trabalhar com vetores de bytes. Escreve e lê
 * valores a partir de um dado índice, convertendo adequadamente <br>
 * inteiros e shorts em vetores de bytes contendo seus valores no <br>
 * formato big-endian.
 * <br>
 */
public final class ByteUtils2 {

    /**
     * Converte um caracter hexadecimal no byte de valor correspondente.
     * @param hexChar caracter a ser convertido
     * @return byte correspondente em hexadecimal, ou 0, se o caracter não é hexadecimal
     */
    private static byte fromHexChar(final char hexChar) {
        if (hexChar >= '0' && hexChar <= '9')
            return (byte) (hexChar - '0');
        else if (hexChar >= 'A' && hexChar <= 'F')
            return (byte) (hexChar - 'A' + 10);
        else if (hexChar >= 'a' && hexChar <= 'f')
            return (byte) (hexChar - 'a' + 10);
        return 0;
    }

    /**
     * Converte um byte no caracter correspondente em hexadecimal.<br>
     * Supõe apenas 4 bits no byte (maior valor = 15).
     * @param b byte a ser convertido
     * @return caracter representando o byte em hexadecimal, ou \0, se fora de 0 a 15
     */
    private static char toHexChar(final byte b) {
        switch (b)
        {
            case 0:
                return '0';
            case 1:
                return '1';
            case 2:
                return '2';
            case 3:
                return '3';
            case 4:
                return '4';
            case 5:
                return '5';
            case 6:
                return '6';
            case 7:
                return '7';
            case 8:
                return '8';
            case 9:
                return '9';
            case 10:
                return 'a';
            case 11:
                return 'b';
            case 12:
                return 'c';
            case 13:
                return 'd';
            case 14:
                return 'e';
            case 15:
                return 'f';
            default:
                return '\0';
        }
    }

    /**
     * Permite a leitura de um inteiro de 4 bytes a partir de qualquer índice <br>
     * de um vetor de bytes. A ordem dos bytes é MSB primeiro.<br>
     * @param byteSeq vetor de bytes
     * @param index índice a ser lido
     * @return inteiro de 4 bytes contendo os valores[index], [index + 1], [index + 2], [index + 3]
     */
    public static int readInt(final byte[] byteSeq, final int index) {
        if (index + 3 >= byteSeq.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int "
                    + "on index: " + index);
        }
        return (byteSeq[index] & 0x0ff) << 0x018 | (byteSeq[index + 1] & 0x0ff) << 0x010 |
                (byteSeq[index + 2] & 0x0ff) << 0x008 | (byteSeq[index + 3] & 0x0ff);
    }

    /**
     * Lê um inteiro de 8 bytes do início de um vetor de bytes. <br>
     * A ordem dos bytes é MSB primeiro.<br>
     * @param byteSeq vetor de bytes
     * @return inteiro de 8 bytes contendo os 8 primeiros bytes do vetor
     */
    public static long readLong(final byte[] byteSeq) {
        return ((long) (byteSeq[0] & 0x0ff) << 56) |
                ((long) (byteSeq[1] & 0x0ff) << 48) |
                ((long) (byteSeq[2] & 0x0ff) << 40) |
                ((long) (byteSeq[3] & 0x0ff) << 32) |
                ((long) (byteSeq[4] & 0x0ff) << 24) |
                ((long) (byteSeq[5] & 0x0ff) << 16) |
                ((long) (byteSeq[6] & 0x0ff) << 8) | (byteSeq[7] & 0x0ff);
    }

    /**
     * Converte um byte em dois caracteres hexadecimais.
     * @param b byte a converter
     * @return String com os dois dígitos hexadecimais do byte
     */
    @SuppressWarnings("unused")
    private static String byteToHex(final byte b) {
        final byte high = ((byte) ((b >>> 4) & 0x0F));
        final byte low = ((byte) (b & 0x0F));
        final char[] digits = {toHexChar(high), toHexChar(low)};
        return new String(digits);
    }

    /**
     * Converte um vetor de bytes em caracteres hexadecimais.<br>
     * @param arrayBytes vetor de bytes a ser convertido
     * @return String representando o vetor de bytes como caracteres hexadecimais
     */
    private static String bytesToHex(final byte[] arrayBytes) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < arrayBytes.length; i++) {
            final byte b = arrayBytes[i];
            final byte high = ((byte) ((b >>> 4) & 0x0F));
            final byte low = ((byte) (b & 0x0F));
            final char[] chars = {toHexChar(high), toHexChar(low)};
            buffer.append(new String(chars));
        }
        return buffer.toString();
    }

    /**
     * Permite a leitura de um inteiro de 2 bytes a partir do início
     * de um vetor de bytes.<br>
     * @param byteSeq vetor de bytes
     * @return inteiro de 2 bytes contendo os 2 primeiros bytes do vetor
     */
    public static short readShort(final byte[] byteSeq) {
        return (short) (((short) (byteSeq[0] & 0x0ff) << 8) | (short) (byteSeq[1] & 0x0ff));
    }

    /**
     * Preenche todas as posições do vetor com o byte dado.<br>
     * @param byteSeq vetor de bytes a ser preenchido
     * @param filler byte a escrever no vetor
     */
    public static void fill(final byte[] byteSeq, final byte filler) {
        for (int i = 0; i < byteSeq.length; i++) {
            byteSeq[i] = filler;
        }
    }

    /**
     * Escreve um inteiro de 4 bytes a partir de qualquer índice <br>
     * de um vetor de bytes. A ordem dos bytes é MSB primeiro.<br>
     * @param byteSeq vetor de bytes
     * @param index índice para escrever os 4 bytes correspondentes ao inteiro (byteSeq[index] = (byte) (i >>> 24))
     * @param i inteiro a ser escrito
     */
    public static void writeInt(final byte[] byteSeq, final int index, final int i) {
        if (index + 3 >= byteSeq.length) {
            throw new IndexOutOfBoundsException("ByteArray doesn't have enough bytes to create an int "
                    + "on index: " + index);
        }
        byteSeq[index] = (byte) (i >>> 24);
        byteSeq[index + 1] = (byte) (i >>> 16);
        byteSeq[index + 2] = (byte) (i >>> 8);
        byteSeq[index + 3] = (byte) i;
    }

    /**
     * Escreve um inteiro de 8 bytes no início de um vetor de bytes. <br>
     * A ordem dos bytes é MSB primeiro.<br>
     * @param byteSeq vetor de bytes no início do qual escrever os 8 bytes correspondentes ao inteiro
     * @param i inteiro a ser escrito
     */
    public static void writeLong(final byte[] byteSeq, final long i) {
        byteSeq[0] = (byte) (i >>> 56);
        byteSeq[1] = (byte) (i >>> 48);
        byteSeq[2] = (byte) (i >>> 40);
        byteSeq[3] = (byte) (i >>> 32);
        byteSeq[4] = (byte) (i >>> 24);
        byteSeq[5] = (byte) (i >>> 16);
        byteSeq[6] = (byte) (i >>> 8);
        byteSeq[7] = (byte) i;
    }

    /**
     * Escreve um inteiro de 2 bytes no início de um vetor de bytes.<br>
     * @param byteSeq vetor de bytes no início do qual escrever os 2 bytes correspondentes ao inteiro
     * @param i inteiro a ser escrito
     */
    private static void writeShort(final byte[] byteSeq, final short i) {
        byteSeq[0] = (byte) (i >>> 8);
        byteSeq[1] = (byte) i;
    }

    /**
     * Converte um vetor de 16 bytes em um vetor de quatro inteiros.<br>
     * Se os parâmetros não satisfizerem o tamanho esperado, exceções são lançadas.<br>
     * @param byteSeq vetor de bytes a converter
     * @param ints vetor para retornar os 4 inteiros resultantes
     */
    public static void readInts(final byte[] byteSeq, final int[] ints) {
        ints[0] = ByteUtils2.readInt(byteSeq, 0);
        ints[1] = ByteUtils2.readInt(byteSeq, 4);
        ints[2] = ByteUtils2.readInt(byteSeq, 8);
        ints[3] = ByteUtils2.readInt(byteSeq, 12);
    }

    /**
     * Coloca inteiros zerados no vetor de inteiros.
     * @param ints vetor de inteiros a zerar
     */
    public static void clearInts(final int[] ints) {
        for (int i = 0; i < ints.length; i++) {
            ints[i] = 0;
        }
    }

    /**
     * Converte um vetor de quatro inteiros em um vetor de 16 bytes.<br>
     * Se os parâmetros não satisfizerem o tamanho esperado, exceções são lançadas.<br>
     * @param ints vetor de inteiros a converter
     * @param byteSeq vetor de bytes para retornar o resultado da conversão
     */
    public static void writeInts(final int[] ints, final byte[] byteSeq) {
        writeInt(byteSeq, 0, ints[0]);
        writeInt(byteSeq, 4, ints[1]);
        writeInt(byteSeq, 8, ints[2]);
        writeInt(byteSeq, 12, ints[3]);
    }

    /**
     * Converte uma String hexadecimal em um vetor de bytes.<br>
     * Não testa se a string é realmente hexadecimal.<br>
     * @param args String hexadecimal a converter
     * @return vetor de bytes com tamanho args.length() / 2 (arredondado para cima)
     */
    private static byte[] hexToBytes(final String args) {
        String s = null;
        if (args.length() % 2 != 0) {
            s = new String("0" + args);
        } else {
            s = new String(args);
        }
        final byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            final byte low = fromHexChar(s.charAt(i + 1));
            final byte high = fromHexChar(s.charAt(i));
            bytes[i / 2] = (byte) ((high << 4) + low);
        }
        return bytes;
    }

    /**
     * Desloca um vetor de 16 bytes um número de bits específico. Valores
     * positivos deslocam para a direita, os demais para a esquerda.<br>
     * @param arg vetor de bytes a deslocar bits - deve ter 16 bytes
     * @param length número de bits a deslocar
     * @return vetor deslocado
     */
    public static byte[] shiftBits(final byte[] arg, final int length) {

        final byte[] retorno = new byte[16];
        final int shift = length % 8;
        final int n = length / 8;
        if (length > 0) {
            for (int i = 15; i - n >= 0; i--) {
                retorno[i] = (byte) ((arg[i - n] & 0xFF) >>> shift);
                if (i - n > 0) {
                    retorno[i] |= (byte) (arg[i - n - 1] << (8 - shift));
                }
            }
        } else {
            final int minussh = -shift;
            final int minusn = -n;
            for (int i = 0; i + minusn < 16; i++) {
                retorno[i] = (byte) (arg[i + minusn] << minussh);
                if (((i + minusn) + 1) < 16) {
                    retorno[i] |= (byte) ((arg[(i + minusn) + 1] & 0xFF) >>> (8 - minussh));
                }
            }
        }
        return retorno;
    }

    /**
     * Copia os 8 primeiros bytes de src para o final de um vetor de 16 bytes,
     * preenchendo os 8 bytes iniciais com 0x00.<br>
     * @param src vetor de 8 bytes
     * @param dest vetor de 16 bytes
     * @return vetor de 16 bytes terminando com os 8 primeiros bytes do vetor original
     */
    public static byte[] copyPadded(final byte[] src, final byte[] dest) {
        int j = 15;
        for (int i = 7; i >= 0 && j >= 0; i--, j--) {
            dest[j] = src[i];
        }
        for (; j >= 0; j--) {
            dest[j] = 0;
        }
        return dest;
    }

    /**
     * Efetua um OR entre dois vetores de bytes.<br>
     * @param arg vetor de bytes para comparar
     * @param arg0 vetor de bytes para comparar
     * @return vetor de bytes onde cada posição é o OR bit a bit dos vetores de bytes - o tamanho é o do maior
     * vetor
     */
    public static byte[] orBytes(final byte[] arg, final byte[] arg0) {
        byte[] maior;
        byte[] menor;
        if (arg.length >= arg0.length) {
            maior = arg;
        } else {
            maior = arg0;
        }
        if (arg.length < arg0.length) {
            menor = arg;
        } else {
            menor = arg0;
        }
        final byte[] result = new byte[maior.length];
        for (int i = 0; i < menor.length; i++) {
            byte temp = (byte) (maior[i] | menor[i]);
            result[i] = temp;
        }
        for (int i = menor.length; i < maior.length; i++) {
            result[i] = maior[i];
        }
        return result;
    }

}

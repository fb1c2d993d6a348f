package br.com.quatelio.img.tiff;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Grava imagens binárias (1 bit por pixel) em TIFF sem compressão, little-endian, numa única
 * faixa.
 */
public class BinaryTiffSaver {
    public static final int OK = 0;
    public static final int ERRO_PARAMETROS = 1;
    public static final int ERRO_GRAVACAO = 2;

    private static final int ENTRADAS = 11;

    private BinaryTiffSaver() {
    }

    /**
     * @param pixels         um booleano por pixel, linha após linha; true vira o bit 1
     * @param pretoEhZero    PhotometricInterpretation: true = BlackIsZero (bit 1 é branco),
     *                       false = WhiteIsZero (bit 1 é preto)
     * @param unidade        ResolutionUnit: 1 sem unidade, 2 polegada, 3 centímetro
     * @return OK, ERRO_PARAMETROS ou ERRO_GRAVACAO
     */
    public static int saveBinaryImageAsTiff(String path, boolean[] pixels, int width, int height,
                                            boolean pretoEhZero, int unidade, int xDpi, int yDpi) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height
                || unidade < 1 || unidade > 3 || xDpi <= 0 || yDpi <= 0) {
            return ERRO_PARAMETROS;
        }
        final int bytesPorLinha = (width + 7) / 8;
        final int inicioIfd = 8;
        final int inicioResolucao = inicioIfd + 2 + ENTRADAS * 12 + 4;
        final int inicioDados = inicioResolucao + 16;
        final int tamanhoDados = bytesPorLinha * height;

        byte[] tiff = new byte[inicioDados + tamanhoDados];
        int p = 0;
        tiff[p++] = 'I';
        tiff[p++] = 'I';
        p = put(tiff, p, 42, 2);
        p = put(tiff, p, inicioIfd, 4);

        p = put(tiff, p, ENTRADAS, 2);
        p = entrada(tiff, p, 256, 4, width);                 // ImageWidth
        p = entrada(tiff, p, 257, 4, height);                // ImageLength
        p = entrada(tiff, p, 258, 3, 1);                     // BitsPerSample
        p = entrada(tiff, p, 259, 3, 1);                     // Compression: nenhuma
        p = entrada(tiff, p, 262, 3, pretoEhZero ? 1 : 0);   // PhotometricInterpretation
        p = entrada(tiff, p, 273, 4, inicioDados);           // StripOffsets
        p = entrada(tiff, p, 278, 4, height);                // RowsPerStrip
        p = entrada(tiff, p, 279, 4, tamanhoDados);          // StripByteCounts
        p = entrada(tiff, p, 282, 5, inicioResolucao);       // XResolution
        p = entrada(tiff, p, 283, 5, inicioResolucao + 8);   // YResolution
        p = entrada(tiff, p, 296, 3, unidade);               // ResolutionUnit
        p = put(tiff, p, 0, 4);

        p = put(tiff, p, xDpi, 4);
        p = put(tiff, p, 1, 4);
        p = put(tiff, p, yDpi, 4);
        put(tiff, p, 1, 4);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x]) {
                    tiff[inicioDados + y * bytesPorLinha + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }

        try {
            OutputStream out = new FileOutputStream(path);
            try {
                out.write(tiff);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return ERRO_GRAVACAO;
        }
        return OK;
    }

    /**
     * Uma entrada do IFD com um único valor (SHORT 3, LONG 4) ou o deslocamento de um RATIONAL (5).
     */
    private static int entrada(byte[] b, int p, int tag, int tipo, int valor) {
        p = put(b, p, tag, 2);
        p = put(b, p, tipo, 2);
        p = put(b, p, 1, 4);
        put(b, p, valor, tipo == 3 ? 2 : 4);
        return p + 4;
    }

    private static int put(byte[] b, int p, int valor, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[p++] = (byte) (valor >>> (8 * i));
        }
        return p;
    }
}

package br.com.quatelio.tesseract;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilitários para preparar os dados de treino do Tesseract.
 */
public class TesseractUtil {

    private TesseractUtil() {
    }

    /**
     * Copia um arquivo .traineddata dos assets para a pasta "tessdata" dentro de destino (quando
     * ainda não está lá com o mesmo tamanho) e devolve o caminho de destino, que é o datapath
     * esperado por TessBaseAPI.init.
     *
     * @param assetPath caminho do arquivo nos assets, por exemplo "tessdata/cmc7_g.traineddata"
     * @param destino   pasta de destino; null usa a pasta de arquivos do aplicativo
     */
    public static String copyTessdataFromAssets(Context context, String assetPath, File destino) throws IOException {
        if (destino == null) {
            destino = context.getFilesDir();
        }
        File tessdata = new File(destino, "tessdata");
        if (!tessdata.isDirectory() && !tessdata.mkdirs()) {
            throw new IOException("Cannot create " + tessdata);
        }
        File arquivo = new File(tessdata, new File(assetPath).getName());
        InputStream in = context.getAssets().open(assetPath);
        try {
            if (arquivo.length() != in.available()) {
                OutputStream out = new FileOutputStream(arquivo);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
        return destino.getAbsolutePath();
    }
}

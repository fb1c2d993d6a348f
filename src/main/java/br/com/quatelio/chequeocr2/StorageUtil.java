/*
 * Builds a debug folder path under external storage and writes bitmaps there as PNG files. Errors
 * from opening or closing the file are printed and swallowed, so callers get no sign that a save
 * failed. The class has only static members and a private constructor.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class StorageUtil {
    private StorageUtil() {

    }


    public static File getBasePath() {
        final File path = Environment.getExternalStorageDirectory();
        return new File(path, "ChequeOCR2-Lib");
    }

    public static File getOutputPath() {
        final File path = getBasePath();
        return new File(path, "debug");
    }

    public static void saveImage(String name, Bitmap bmp) {

        File outputPath = getOutputPath();
        // The mkdirs result is not checked; if the folder is missing, the FileOutputStream
        // constructor throws FileNotFoundException, which is caught below.
        outputPath.mkdirs();
        File outFile = new File(outputPath, name + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } finally {
            // Closing in finally releases the file handle even when compress throws.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }

}

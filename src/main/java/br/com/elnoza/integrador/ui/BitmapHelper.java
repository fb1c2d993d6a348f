package br.com.elnoza.integrador.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import br.com.elnoza.integrador.utils.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Leitura reduzida e gravação das fotos de perfil das contas.
 */
public class BitmapHelper {

    /** Lê a imagem do caminho reduzida a largura x altura; null se não houver imagem. */
    public static Bitmap getResizedBitmap(int width, int height, String path) {
        Bitmap bitmap = decode(path, width, height);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Lê a imagem do caminho com amostragem que caiba na tela do aparelho. */
    public static Bitmap getResizedBitmap(Context context, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return decode(path, metrics.widthPixels, metrics.heightPixels);
    }

    /** Grava o bitmap no arquivo em PNG. */
    public static void compress(File file, Bitmap bitmap) {
        boolean saved = false;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            saved = false;
            e.printStackTrace();
        }
        if (!saved) {
            file.delete();
        }
    }

    /** Põe um .nomedia na pasta das fotos de perfil, para a galeria não exibi-las. */
    public static void hideAlbumBradesco(Context context) {
        try {
            new File(Device.getInstance(context).getFilesDir(), ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Bitmap decode(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}

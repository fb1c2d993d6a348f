/*
 * Holds bitmaps in a static in-memory map under generated names: save stores one and returns its
 * name, load looks it up, and delete removes it. The Context arguments are never read.
 */
package br.com.elnoza.integrador.account.access.depositocheque.io;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class BitmapCache {

    private static Map<String, Bitmap> sBitmaps = new HashMap<>();
    private static int sCount = 0;

    public static int count() {
        return sBitmaps.size();
    }

    public static Bitmap load(Context context, String filename) {
        return sBitmaps.get(filename);
    }

    public static String save(Context context, Bitmap bitmap) {
        // The counter only increases, so names do not repeat within a process.
        String name = "ocedemo2_" + (sCount++);
        sBitmaps.put(name, bitmap);
        return name;
    }

    public static void delete(Context context, String filename, boolean recycle) {
        Bitmap bitmap = sBitmaps.remove(filename);
        if (bitmap != null && recycle) {
            bitmap.recycle();
        }
    }


}

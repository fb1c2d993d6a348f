/*
 * Reads a Parcelable array extra back as PointF objects. It returns null when the key is absent,
 * and since each element is cast, a non-PointF entry throws ClassCastException.
 */
package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Parcelable;

public class IntentUtil {

    private IntentUtil() {
    }

	public static PointF[] getPointArray(Intent intent, String key) {
		Parcelable[] parcelables = intent.getParcelableArrayExtra(key);
		PointF[] points;
		if (parcelables == null) {
			points = null;
		} else {
			points = new PointF[parcelables.length];
			for (int i = 0; i < parcelables.length; i++) {
				points[i] = (PointF) parcelables[i];
			}
		}
		return points;
	}

}

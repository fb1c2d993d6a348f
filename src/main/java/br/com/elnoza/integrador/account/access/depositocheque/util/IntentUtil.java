package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Parcelable;

public class IntentUtil {

    private IntentUtil() {
    }

	public static PointF[] getPointArray(Intent intent, String key) {
		// A missing extra yields null. Every element must be a PointF, or the cast throws
		// ClassCastException.
		Parcelable[] p = intent.getParcelableArrayExtra(key);
		PointF[] points;
		if (p == null) {
			points = null;
		} else {
			points = new PointF[p.length];
			for (int i = 0; i < p.length; i++) {
				points[i] = (PointF) p[i];
			}
		}
		return points;
	}

}

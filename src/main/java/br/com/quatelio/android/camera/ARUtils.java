/*
 * Reads the camera's horizontal and vertical view angles through reflection on Camera.Parameters.
 * Each angle is clamped to a plausible range, with a fixed default outside it. Each getter returns
 * NaN when the parameters are null and the default when the method is absent.
 */
package br.com.quatelio.android.camera;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ARUtils {

	private static final Class<Parameters> PARAM_CLASS = Camera.Parameters.class;

	public static float getHVA(Camera camera) {
		Parameters p = camera.getParameters();

		if (p == null) {
			return Float.NaN;
		}

		// Stays 0 if the reflective call throws one of the logged exceptions below, so callers can
		// see 0 as well as NaN.
		float hva = 0.0f;

		try {
			Method hvaMethod = PARAM_CLASS.getMethod(
					"getHorizontalViewAngle", (Class[]) null);
			Object ret = hvaMethod.invoke(p, (Object[]) null);

			hva = (Float) ret;

			hva = testHVA(hva);
		} catch (NoSuchMethodException ex) {
			// fall back to the default angle
			hva = testHVA(Float.NaN);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return hva;
	}

	private static float testHVA(float hva) {
		// Anything outside 40 to 80 degrees, or NaN, falls back to 60. For example, 35 gives 60
		// and 55 stays 55.
		if (Float.isNaN(hva) || hva < 40.0f || hva > 80.0f) {
			return 60.0f;
		}
		return hva;
	}

	public static float getVVA(Camera camera) {
		float vva;
		Parameters p = camera.getParameters();

		if (p == null) {
			return Float.NaN;
		}

		vva = 0.0f;
		try {
			Method vvaMethod = PARAM_CLASS.getMethod(
					"getVerticalViewAngle", (Class[]) null);
			Object ret = vvaMethod.invoke(p, (Object[]) null);

			vva = ((Float) ret).floatValue();

			vva = testVVA(vva);
		} catch (NoSuchMethodException ex) {
			// fall back to the default angle
			vva = testVVA(Float.NaN);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return vva;
	}

	private static float testVVA(float vva) {
		// Same rule on a 30 to 70 range with default 50. For example, 75 gives 50.
		if (Float.isNaN(vva) || vva < 30.0f || vva > 70.0f) {
			return 50.0f;
		}
		return vva;
	}
}

package br.com.elnoza.integrador.account.access.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PersistenciaUtils {

	public static String getId(Context contexto) {
		// If ANDROID_ID is absent, a fixed string is used, so all such devices share one id.
		String androidId = Settings.System.getString(
				contexto.getContentResolver(), "android_id");
		if (androidId == null) {
			androidId = "a23456790112345b";
		}
		return androidId;
	}

	/**
	 * Chave de 20 bytes: hash SHA-1 do id do aparelho, ou 20 bytes zerados
	 * se o SHA-1 nao estiver disponivel.
	 *
	 * @return a chave
	 */
	public static byte[] getChave(Context contexto,byte[] num) {
		// The result is always 20 bytes, and num is never used. getBytes uses the platform default
		// charset.
		byte[] chave = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			chave = md.digest(getId(contexto).getBytes());
		} catch (NoSuchAlgorithmException e) {
			chave = new byte[20];
		}
		return chave;
	}
}

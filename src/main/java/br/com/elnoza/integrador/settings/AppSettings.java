/*
 * Keeps notification switches and a use code in one private SharedPreferences file. Changes to any
 * switch whose key contains NOTIFICATION are also passed to a marketing-message task and logged as
 * an analytics event. initNotification seeds the switches, after which getNotification reads the
 * stored value instead of its false default.
 */
package br.com.elnoza.integrador.settings;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.broker.DesabilitarMensagensMarketingTask;

public class AppSettings {

	private static String NOTIFICATION = "NOTIFICATION";
	private static String PUSH_BUSSINESS = "PUSH_BUSSINESS";
	/**
	 * Computed when the class loads, from the application's context, so that context must already
	 * exist the first time AppSettings is touched.
	 */
	private static final String INIT = IntegradorApplication.getContext().getResources().getString(R.string.app_name_id)
			+ "_";
	private static String USE_CODE = "USE_CODE";

	public static void saveNotificationName(Context context, boolean notificationSwitch, String notification) {

		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(notification, notificationSwitch);
		editor.apply();

		// This is a substring test, so any key containing NOTIFICATION, not only NOTIFICATION
		// itself, starts the task with the new value. PUSH_BUSSINESS does not match.
		if (notification.contains(NOTIFICATION)) {
			new DesabilitarMensagensMarketingTask(context, notificationSwitch).execute();
			Analytics.trackScreen("Info_Celular", "Alerta_Permissao");
		}
	}

	public static boolean getNotification(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(NOTIFICATION, false);
	}

	public static boolean getContains(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.contains(NOTIFICATION);
	}

	public static boolean getContainsName(Context context, String notification) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.contains(notification);
	}

	public static void removeNotificationName(Context context, String notification) {

		SharedPreferences pref = getSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();

		editor.remove(notification);
		editor.commit();
	}

	public static void saveCode(Context context, String code) {

		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(USE_CODE, code);
		editor.apply();
	}

	public static String getCode(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getString(USE_CODE, "");
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		// The file name is INIT plus the upper-cased Class.toString(), which is "CLASS " followed
		// by the full class name. Moving or renaming this class therefore switches to a new, empty
		// file.
		return context.getSharedPreferences(INIT + AppSettings.class.toString().toUpperCase(), Context.MODE_PRIVATE);
	}

	/**
	 * Example with no keys stored: PUSH_BUSSINESS is saved as true and NOTIFICATION is removed,
	 * then found absent and saved as true, which fires the marketing task. If PUSH_BUSSINESS is
	 * missing but NOTIFICATION was false, it is likewise reset to true.
	 */
	public static void initNotification(Context context) {
		if (!getContainsName(context, PUSH_BUSSINESS)) {
			saveNotificationName(context, true, PUSH_BUSSINESS);
			removeNotificationName(context, NOTIFICATION);
		}
		if (!getContains(context)) {
			saveNotificationName(context, true, NOTIFICATION);
		}

	}
}

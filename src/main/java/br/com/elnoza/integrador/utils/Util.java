/*
 * Provides static helpers used across the screens: device identity and an Encryption built from
 * it, network checks, spoken feedback, keyboard, dialog, map and notification handling, and hex
 * and byte conversions. Most methods stand alone and reach system services through the Context
 * they receive or through IntegradorApplication. isGoodInternetConnection combines isOnline with
 * checksConnectionQuality, and checksConnectionQuality classifies the network through
 * checksConnectionType. createCipher writes the values under c3 and c4 on first use, and later
 * calls reuse them.
 */
package br.com.elnoza.integrador.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.service.obj.Agencia;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.encripty.aes.AesCBCWithIntegrity;
import br.com.elnoza.integrador.utils.encripty.aes.Encryption;
import br.com.quatelio.token.GerenciadorConfig;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Static helpers shared across screens. The only state kept is the shared TextToSpeech engine in
 * textToSpeech and its readiness latch, reused by every speak call.
 */
public class Util {

    /**
     * The engine is created lazily by the first speak call that passes the accessibility checks,
     * under the Util.class lock. It is never released, so later calls reuse it.
     */
    private static TextToSpeech textToSpeech;
    /**
     * The count is 1 and is never reset, so after the first onInit every later await returns at
     * once.
     */
    private static final CountDownLatch textToSpeechReady = new CountDownLatch(1);

    /**
     * Recupera o UUID do device.
     */
    public static String getUUID(Context ctx) {
        // The returned value is the platform's ANDROID_ID for this device. createCipher builds its
        // first key argument from it.
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * Returns at once and does the work on a new thread per call. Text is spoken only when
     * accessibility and touch exploration are both enabled, otherwise nothing happens.
     */
    public static void speak(final String text) {
        Thread threadSpeak = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread waits one second before checking accessibility, so speech starts at
                // least a second after the call.
                SystemClock.sleep(1000);
                AccessibilityManager accessibility = (AccessibilityManager) IntegradorApplication.getContext()
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                if(accessibility.isEnabled()) {
                    if(accessibility.isTouchExplorationEnabled()) {
                        // The lock keeps concurrent speak threads from each creating an engine.
                        // Only the first thread to find it null constructs one.
                        synchronized (Util.class) {
                            if(textToSpeech == null) {
                                textToSpeech = new TextToSpeech(IntegradorApplication.getContext(), new TextToSpeech.OnInitListener() {
                                    @Override
                                    public void onInit(int status) {
                                        // Trap because it may be -1 (ERROR)
                                        if(status != TextToSpeech.ERROR) {
                                            textToSpeech.setLanguage(Locale.getDefault());
                                        }
                                        // The latch is released whether or not init succeeded, so
                                        // waiting threads are never left blocked by a failed init.
                                        textToSpeechReady.countDown();
                                    }
                                });
                            }
                        }

                        try {
                            // Blocks this background thread, not the caller, until the engine has
                            // reported onInit.
                            textToSpeechReady.await();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and returns without speaking.
                            Thread.currentThread().interrupt();
                            return;
                        }

                        // QUEUE_ADD appends to any utterance still playing instead of cutting it
                        // off, so rapid calls are spoken in order.
                        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                    }
                }

            }
        });
        threadSpeak.start();
    }

    /**
     * Verifica o estado da conexão do device.
     */
    public static boolean isOnline(Context context) {
        // Any exception in the block leaves this false. When there is no active network,
        // activeNetwork is null and the call on it throws, so no network also yields false.
        boolean online = false;
        try {
            // Pega um instância do gerenciador de conectividade.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            online = activeNetwork.isConnectedOrConnecting();

            if (online) {
                NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            }
        } catch (Exception e) {
            online = false;
        }

        return online;
    }


    public static boolean isGoodInternetConnection() {
        // Requires both an active or connecting network and a connection that
        // checksConnectionQuality accepts (WIFI, 3G or 4G).
        return Util.isOnline(IntegradorApplication.getContext())
                && Util.checksConnectionQuality(IntegradorApplication.getContext());
    }

    /**
     * Resets the button to grey with grey text, then highlights it only when its id matches the
     * status. A null status highlights the "yes" button, 1 highlights "yes", 0 highlights "no".
     * Any other id or status value stays grey.
     */
    public static Button drawButton(Button bt, Context ctx, Integer status) {

        bt.setBackgroundColor(Color.parseColor("#ECECED"));
        bt.setTextColor(Color.parseColor("#666666"));

        if (status == null) {
            if (bt.getId() == R.id.btYesNotificationSettingsLoginDigital) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

        } else {
            if ((status == 1) && (bt.getId() == R.id.btYesNotificationSettingsLoginDigital)) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

            if ((status == 0) && (bt.getId() == R.id.btNoNotificationSettingsLoginDigital)) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

        }
        return bt;
    }

    /**
     * Applies the same rules as drawButton to the same two button ids, so a null status or 1
     * highlights "yes" and 0 highlights "no".
     */
    public static Button drawButtonToken(Button bt, Context ctx, Integer status) {

        bt.setBackgroundColor(Color.parseColor("#ECECED"));
        bt.setTextColor(Color.parseColor("#666666"));

        if (status == null) {
            if (bt.getId() == R.id.btYesNotificationSettingsLoginDigital) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

        } else {

            if ((status == 1) && (bt.getId() == R.id.btYesNotificationSettingsLoginDigital)) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

            if ((status == 0) && (bt.getId() == R.id.btNoNotificationSettingsLoginDigital)) {
                bt.setBackgroundResource(R.color.action_bar);
                bt.setTextColor(ctx.getResources().getColor(R.color.white));
            }

        }
        return bt;
    }

    /**
     * Builds an Encryption from the Base64 of the device ANDROID_ID plus the stored c3 and c4
     * values. Returns null if any step throws, so callers must handle a null result.
     */
    public static Encryption createCipher() {
        Encryption cipher = null;
        String uuid = getUUID(IntegradorApplication.getInstance().getApplicationContext());
        // NO_WRAP keeps the encoded id on one line with no trailing newline.
        String base64UUID = Base64.encodeToString(uuid.getBytes(Charset.forName("utf8")), Base64.NO_WRAP);
        try {
            String c3 =
                    PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext
                            ()).getString("c3", null);
            // When c4 was never stored, the default "" decodes to an empty array. That only
            // matters if c3 exists without c4, because the branch below replaces c4 whenever c3 is
            // missing.
            byte[] c4 =
                    Base64.decode(PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext())
                            .getString("c4", ""), Base64.NO_WRAP);
            // This runs on first use only. c3 comes from a newly generated salt and c4 from a new
            // IV, and both are committed before use, so every later call rebuilds the cipher from
            // the same inputs.
            if (c3 == null) {
                c3 = AesCBCWithIntegrity.saltString(AesCBCWithIntegrity.generateSalt());
                c4 = AesCBCWithIntegrity.generateIv();
                PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext()).edit()
                        .putString("c3", c3).commit();
                PreferenceManager.getDefaultSharedPreferences(IntegradorApplication.getInstance().getApplicationContext()).edit()
                        .putString("c4", Base64.encodeToString(c4, Base64.NO_WRAP)).commit();
            }

            // The arguments passed here are the encoded device id, the c3 string and the c4 bytes.
            cipher = Encryption.getDefault(base64UUID, c3, c4);

        } catch (Exception e) {
            Log.d("migracao", e.getMessage());
            e.printStackTrace();
        }
        return cipher;
    }

    public static void showKeyboardContext(Context ctx, EditText editText) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the input method may decline. The next method uses
        // toggleSoftInput with SHOW_FORCED instead.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void forceShowKeyboardContext(Context ctx, EditText editText) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The editText argument is not used. The toggle applies to whatever view has input focus.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Esconde o teclado da activity.
     */
    public static void hideKeyboard(Activity activity) {
        // A null activity makes this a no-op.
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Verifica se algo está selecionado.
            View currentFocusedView = activity.getCurrentFocus();

            // Verifica se o foco está em um campo de texto.
            if (currentFocusedView != null && currentFocusedView.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocusedView.getClass()) ) {
                // Hides the keyboard through the focused EditText's window token. This is only
                // possible when that view is attached to a window and has a token.
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
            } else {
                // When no attached EditText has focus, the window is set to keep the keyboard
                // hidden instead.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    public static boolean validaGPS(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is enabled, not network-based location.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The button labelled "Agora não" is the positive button and only closes the dialog. The one
     * labelled "Ativar" is the negative button and opens the system location settings.
     */
    public static void showAlertDialog(final Activity activity) {
        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
        customAlertDialog.setMessage("Para continuar, ative a Localização em seu aparelho.");

        customAlertDialog.setPositiveButton("Agora não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        customAlertDialog.setNegativeButton("Ativar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the callback's dialog handle and again through
                // customAlertDialog before and after launching settings.
                dialog.dismiss();

                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                customAlertDialog.dismiss();
            }
        });

        customAlertDialog.show();

    }

    public static void navigate(Activity activity, Agencia agencia, String location) {

        // The start address and the branch's address, CEP and city are joined with "+" and put
        // into the query without URL encoding, so values containing "&" or "#" change how the URL
        // is read.
        Uri mGmapIntentUri =
                Uri.parse("http://maps.google.com/maps?" + "saddr=" + location + "&daddr=" + agencia.getEndereco() + "+" + agencia
                        .getCep() + "+" + agencia.getCidade());

        // showMap opens the URI in Google Maps only, and does nothing if that app is missing.
        showMap(activity, mGmapIntentUri);
    }

    public static void navigate(Activity activity, double latitude, double longitude) {
        // Coordinates are printed with Java's default double formatting, so latitude -23.5 and
        // longitude -46.6 give "geo:-23.5,-46.6?q=-23.5,-46.6".
        String uri = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude;
        // No resolveActivity check is made here, unlike showMap, so a device with no handler for
        // geo URIs makes startActivity throw.
        activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void turnGPSOn(Context context) {
        String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (!provider.contains("gps")) { //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            context.sendBroadcast(poke);
        }
    }

    private static void showMap(Activity activity, Uri geoLocation) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The explicit component restricts the intent to the Google Maps activity instead of
        // letting the user choose an app.
        intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        intent.setData(geoLocation);
        // The intent is started only if that component resolves. Otherwise the call does nothing
        // and shows no message.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }

    }

    /**
     * Shows a one-button dialog whose OK button only dismisses it, and returns immediately.
     */
    public static void showDialogCustom(final Activity mActivity, String title, String message) {
        CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(mActivity);
        mCustomAlertDialog.setTitle(title);
        mCustomAlertDialog.setMessage(message);
        mCustomAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        mCustomAlertDialog.show();
    }

    public static void showNotificationCustom(Context mContext, Activity mActivity, String mTitle, String mMessage, int mIDNotification) {

        // Tapping the notification reopens the activity's class with a fresh intent. Request code
        // 0 and flags 0 mean later calls reuse the same PendingIntent.
        Intent mIntent = new Intent(mContext, mActivity.getClass());
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, 0);

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        mBuilder.setContentIntent(mPendingIntent);
        // With auto-cancel off, the notification stays after being tapped until cancelNotification
        // is called with the same id.
        mBuilder.setAutoCancel(false);
        mBuilder.setContentTitle(mTitle);
        mBuilder.setContentText(mMessage);

        Notification notification = new Notification();

        // The small icon depends on the app_name_id resource. "Classic", "Prime" and "Exclusive"
        // map to their own icons, and any other value falls back to the classic icon.
        switch (mContext.getString(R.string.app_name_id)) {
            case "Classic":
                mBuilder.setSmallIcon(R.mipmap.icon_classic);
                break;
            case "Prime":
                mBuilder.setSmallIcon(R.mipmap.icon_prime);
                break;
            case "Exclusive":
                mBuilder.setSmallIcon(R.mipmap.icon_exclusive);
                break;
            default:
                mBuilder.setSmallIcon(R.mipmap.icon_classic);
        }

        // Use defaults para sound e vibration
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // Envia a notification.
        // mIDNotification permite atualizar a notification posteriormente.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // build() exists from API 16, so older devices use the deprecated getNotification().
            // The SDK check here is JELLY_BEAN_MR1 (API 17).
            mNotificationManager.notify(mIDNotification, mBuilder.build());
        } else {
            mNotificationManager.notify(mIDNotification, mBuilder.getNotification());
        }

    }

    /**
     * The hex digits are uppercase, so bytesToHex never returns lowercase letters.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two hex characters with the high nibble first, so {0x0A, (byte) 0xFF}
     * gives "0AFF" and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255 before the shift, so (byte) 0xFF
            // becomes 255 and not -1. Without it, v >>> 4 would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Verifica de forma segura se dois bloco de bytes são idenstico em um tempo constante.
     *
     * @return true se x == y, e false caso contrario
     */
    public static boolean isEqual(byte[] x, byte[] y) {
        // Arrays of different lengths return false without comparing any bytes. A null argument
        // throws NullPointerException.
        boolean result = false;
        if (x.length == y.length) {
            int bits = 0;

            for (int i = 0; i < x.length; i++) {
                // Every byte pair is visited even after a difference is found. For example, {1,2}
                // against {1,3} ORs 0 and 1, so bits is 1 and the result is false.
                bits |= x[i] ^ y[i];
            }

	        /*
             * Because zero is the only number that will result in a zero here,
	         * and this only happens when the arrays are identical.
	         */
            result = bits == 0;
        }
        return result;
    }

    /**
     * Metodo auxiliar de packChar para a pk.
     */
    private static char pk(char hexDigit) {
        // Turns one hex digit into its value from its low four bits. Digits up to '9' use those
        // bits directly ('7' gives 7), and letters add 9 ('A' or 'a' gives 1 + 9 = 10, 'F' gives
        // 15). A space is below '9', so it gives 0.
        return (char) (hexDigit < '9' + 1 ? hexDigit & 0x0F : (hexDigit & 0x0F) + 9);
    }


    /**
     * Empacota uma String em vetor de bytes.
     */
    public static char[] packChar(String data) {
        // Input must hold hex digits. Each pair becomes one char holding a value from 0 to 255,
        // with the first digit as the high nibble.
        int index_array = 0;
        if ((data.length() % 2) != 0) {
            // Odd-length input is padded with a leading space, which pk maps to 0. So "ABC"
            // becomes " ABC" and packs to {0x0A, 0xBC}.
            data = " " + data;
        }

        char[] arrayPack = new char[data.length() / 2];
        for (int from = 0; from < data.length(); from += 2) {
            arrayPack[index_array] = (pk(data.charAt(from + 1)));
            // The shift and 0xF0 mask place the first digit of the pair in the high nibble, and
            // the OR joins it with the low nibble already stored.
            arrayPack[index_array] |= (pk(data.charAt(from)) << 4 & 0xF0);
            index_array++;
        }
        return arrayPack;
    }

    /**
     * Método de correção para Zoom na webView.
     */
    public static void zoomWebView(WebView webView) {
        // Reads the system font scale from the application context, not from the WebView's own
        // context.
        float fontScale =
                IntegradorApplication.getContext().getResources().getConfiguration().fontScale;

        if (fontScale > 1f) {
            // Each point of font scale above 100% lowers text zoom by a tenth of a point. A scale
            // of 1.5 gives 100 - (150 - 100) * 0.1 = 95, and 2.0 gives 90. Scales of 1 or less
            // leave the zoom unchanged.
            int zoom = (int) (100 - (((fontScale * 100) - 100) * 0.1));
            webView.getSettings().setTextZoom(zoom);
        }
    }

    public static boolean checksConnectionQuality(Context mContext) {
        // --fast connection
        boolean mReturnValue = true;

        // WIFI counts as good, as do 3G and 4G. 2G, "Não especificado" and "Sem conexão" count as
        // not good. checksConnectionType is queried again for each comparison.
        if (!(Util.checksConnectionType(mContext)).equals("WIFI")) {

            if ((Util.checksConnectionType(mContext)).equals("2G")) {
                mReturnValue = false;
            } else if ((Util.checksConnectionType(mContext)).equals("3G") || (Util.checksConnectionType(mContext)).equals("4G")) {
                mReturnValue = true;
            } else {
                mReturnValue = false;
            }
        }

        return mReturnValue;
    }

    public static String checksConnectionType(Context mContext) {

        // The result is one of "WIFI", "2G", "3G", "4G", "Não especificado" or "Sem conexão". A
        // network that is connected but neither Wi-Fi nor mobile keeps "Sem conexão".
        String mReturnValue = "Sem conexão";

        final ConnectivityManager mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (mNetworkInfo != null && mNetworkInfo.isConnected() && mNetworkInfo.isAvailable()) {

            if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                mReturnValue = "WIFI";
            } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                // Mobile subtypes are grouped by radio technology. Subtypes not listed, including
                // unknown ones, fall to "Não especificado", which checksConnectionQuality treats
                // as poor.
                switch (mNetworkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        mReturnValue = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        mReturnValue = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        mReturnValue = "3G";
                        break;
                    default:
                        mReturnValue = "Não especificado";
                        break;
                }
            }

        } else {
            mReturnValue = "Sem conexão";
        }

        return mReturnValue;

    }

    public static void cancelNotification(Context mContext, int mIDNotification) {
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted by showNotificationCustom under the same id.
        mNotificationManager.cancel(mIDNotification);
    }

    public static String sub(String value) {
        // Drops the last character, so "abc" gives "ab". An empty string throws
        // StringIndexOutOfBoundsException because the end index becomes -1.
        return value.substring(0, value.length() - 1);
    }

    public static boolean isRooted() {
        // Returns true as soon as a file named "su" exists in any of the directories that
        // findBinary checks.
        return findBinary("su");
    }

    public static boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            String[] places =
                    {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                            "/system/bin/failsafe/", "/data/local/"};

            // Checks each fixed directory in order and stops at the first one where the file
            // exists. Only existence is tested, not whether the file can be executed.
            for (String where : places) {
                if (new File(where + binaryName).exists()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public static int getDisplayDensity(Context context) {

        // XHIGH is the fallback for any density not matched below, including XXHIGH and values
        // between the named buckets.
        int displayDensity = DisplayMetrics.DENSITY_XHIGH;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        switch (metrics.densityDpi) {

            case DisplayMetrics.DENSITY_LOW:
                displayDensity = DisplayMetrics.DENSITY_LOW;
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                displayDensity = DisplayMetrics.DENSITY_MEDIUM;
                break;

            case DisplayMetrics.DENSITY_HIGH:
                displayDensity = DisplayMetrics.DENSITY_HIGH;
                break;

            // A 560 dpi screen is reported as XXXHIGH.
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                displayDensity = DisplayMetrics.DENSITY_XXXHIGH;
                break;
        }

        return displayDensity;
    }

    public static long convertTimeToLong(String _time) {

        // Expects "HH:mm". Anything after the second field is ignored, and fewer than two fields
        // throws ArrayIndexOutOfBoundsException.
        String time[] = _time.split(":");

        int hours = Integer.parseInt(time[0].toString());
        int minutes = Integer.parseInt(time[1].toString());

        // Returns seconds since midnight, so "08:30" gives 8 * 3600 + 30 * 60 = 30600.
        return (hours * 3600) + (minutes * 60);
    }

    public static void checkPinSession(GerenciadorConfig gerenciadorConfig) {
        // The parameter is not read; the profile count comes from GerenciadorConfig.current().
        // Only with exactly one profile is the pin-session flag copied from isSessionTrans.
        // Otherwise it is left as it was.
        if (GerenciadorConfig.current().getPerfis().length == 1) {
            if (IntegradorApplication.getInstance().isSessionTrans()) {
                IntegradorApplication.getInstance().setPinSession(true);
            } else {
                IntegradorApplication.getInstance().setPinSession(false);
            }
        }
    }

    public static Uri getOutputMediaFileUri(Context ctx) {

        // Cria um path de local para armazenar o arquivo
        // no diretório compartilhado "Pictures/<nome do app>"
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ctx.getString(R.string.app_name));

        // Cria o diretório de armazenamento se ele não existir
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory is missing and cannot be created. Callers must check
            // for null before using the URI.
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Cria um file media com nome único
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;

        mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        // Only the URI is built. The file itself is not created here.
        return Uri.fromFile(mediaFile);
    }


}

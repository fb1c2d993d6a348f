/*
 * Builds absolute addresses for remote content under one fixed root: the base address,
 * SERVER_ROOT, the app_name_id string, then the caller's path. A process-wide instance keeps the
 * Context from the first getInstance call and uses it for string and display-density lookups;
 * later calls return that same instance and ignore their argument. Media paths also get a density
 * folder from checkDisplayDensity.
 */
package br.com.elnoza.integrador.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import br.com.elnoza.integrador.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UrlFormat {

    private static UrlFormat urlFormat;

    private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat(
            "yyyyMMddkkmmss", Locale.US);

    public static final String PROTOCOL = "https";
    public static final String APP_DOMAIN = "www.mobileapp.example";
    public static final String SERVER_ROOT = "smartphone/app/json/android/integrador";

    private Context context;

    private UrlFormat(Context context) {
        this.context = context;
    }

    public static UrlFormat getInstance(Context context) {
        if (urlFormat == null) {
            urlFormat = new UrlFormat(context);
        }
        return urlFormat;
    }


    public String getBaseUrl() {
        return Servidor.url((PROTOCOL + "://") + (APP_DOMAIN));
    }

    public String getRemoteUrl(String path) {
        // Only one leading slash is dropped, so with app id X both "/home.json" and "home.json"
        // end in .../integrador/X/home.json, while "//home.json" keeps one slash.
        return new StringBuilder()
                .append(getBaseUrl())
                .append("/")
                .append(UrlFormat.SERVER_ROOT)
                .append("/")
                .append(context.getString(R.string.app_name_id))
                .append("/")
                .append((path.startsWith("/") ? path.substring(1) : path))
                .toString();
    }

    public String getRemoteMediaUrl(String s) {
        if (!s.contains("http://") && !s.contains("https://")) {
            s = new StringBuilder()
                    .append(getBaseUrl())
                    .append("/")
                    .append(UrlFormat.SERVER_ROOT)
                    .append("/")
                    .append(context.getString(R.string.app_name_id))
                    .append("/")
                    .append("media")
                    .append("/")
                    .append(checkDisplayDensity())
                    .append("/")
                    .append((s.startsWith("/") ? s.substring(1) : s))
                    .toString();
        }

        return s;
    }

    public String getRemoteVideoUrl(String s) {
        // Same absolute-address rule as getRemoteMediaUrl, but without the media and density
        // segments.
        if (!s.contains("http://") && !s.contains("https://")) {
            s = new StringBuilder()
                    .append(getBaseUrl())
                    .append("/")
                    .append(UrlFormat.SERVER_ROOT)
                    .append("/")
                    .append(context.getString(R.string.app_name_id))
                    .append("/")
                    .append((s.startsWith("/") ? s.substring(1) : s))
                    .toString();
        }

        return s;
    }

    public int checkDisplayDensity() {
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        int density;
        // Exact match only: low, medium and high densities (120, 160 and 240 dpi) map to
        // themselves, and every other value, such as 480 or 213 dpi, falls to DENSITY_XHIGH, which
        // is 320.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = DisplayMetrics.DENSITY_LOW;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = DisplayMetrics.DENSITY_MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = DisplayMetrics.DENSITY_HIGH;
                break;
            default:
                density = DisplayMetrics.DENSITY_XHIGH;
                break;
        }
        return density;
    }
}

/*
 * Sends Google Analytics hits through the application's shared tracker. Events carry only their
 * non-blank fields, and screen views are named by joining the non-blank parts under an OS and
 * app_name_id prefix. A call whose arguments are all blank, as judged by Strings.AllIsNullOrWhite,
 * is logged at info level and nothing is sent.
 */
package br.com.elnoza.integrador.utils;

import android.util.Log;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    private static String OS = "Smartphone";


    public static void trackEvent(String action, String label){
        // Default category is OS, a slash, then the app_name_id string resource, so these events
        // share one category.
        trackEvent(OS + "/" + IntegradorApplication.getContext().getString(R.string.app_name_id), action, label);
    }

    public static void trackEvent(String category, String action, String label) {

        HitBuilders.EventBuilder hitBuilders = new HitBuilders.EventBuilder();

        if(Strings.AllIsNullOrWhite(category, action, label)) {
            Log.i(Analytics.class.toString(), "trackEvent - All values are null or empty");
            return;
        }

        // Fields that are blank are simply not set on the builder, so a hit may carry only some of
        // category, action and label.
        if(!Strings.isNullOrWhite(category))
            hitBuilders.setCategory(category);
        if(!Strings.isNullOrWhite(action))
            hitBuilders.setAction(action);
        if(!Strings.isNullOrWhite(label))
            hitBuilders.setLabel(label);

        IntegradorApplication.getTracker().send(hitBuilders.build());

    }

    public static void trackScreen(String... screensName) {

        if(Strings.AllIsNullOrWhite(screensName)) {
            Log.i(Analytics.class.toString(), "trackScreen - All values are null or empty");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Each non-blank part gets its own leading slash. For ("Home", null, "Detail") this yields
        // "/Home/Detail", appended to the prefix.
        for (String screen: screensName) {
            if(!Strings.isNullOrWhite(screen)) {
                stringBuilder.append("/");
                stringBuilder.append(screen);
            }
        }

        Tracker tracker = IntegradorApplication.getTracker();
        // setScreenName stays on the shared tracker, so later hits sent through it carry this name
        // too.
        tracker.setScreenName(OS + "/" + IntegradorApplication.getContext().getString(R.string.app_name_id) + stringBuilder.toString());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
}

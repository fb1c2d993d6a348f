// Stand-in for the Facebook SDK's AppEventsLogger (a marketing service): accepts the call and sends
// nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}

// Stand-in for the Facebook SDK (a marketing service): accepts the call and sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}

// Stand-in for MoPub's conversion tracker (an ad service): accepts the call and sends nothing.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

    public void reportAppOpen(Context context) {
    }
}

/*
 * Shared helpers. Application callbacks run so that any Exception they throw is logged instead of
 * propagated, with doCallbackReturn falling back to a supplied default. Bare destination addresses
 * get a default domain. QUARORO_SDKS is a process-wide set held in a static field.
 */
package com.quaroro.acisionsdk.impl;

import android.support.annotation.NonNull;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class Util {
    public final static HashSet<QuaroroSdk> QUARORO_SDKS = new HashSet<>();

    private Util() {
    }

    public static void doCallback(String TAG, Runnable r) {
        try
        {
            r.run();
        }
        catch (Exception e) {
            Log.w(TAG, "Application callback threw exception", e);
        }
    }

    public static <V> V doCallbackReturn(String TAG, V def, Callable<V> r) {
        try
        {
            // If the callable throws, def keeps the value passed in and is returned.
            def = r.call();
        }
        catch (Exception e) {
            Log.w(TAG, "Application callback threw exception, returning default value", e);
        }

        return def;
    }

    @NonNull
    public static List<String> fixDestinations(List<String> destinations, String defaultDomain) {
        // The output keeps the input order and has one entry per input.
        ArrayList<String> finalDestinations = new ArrayList<>(destinations.size());
        for (String dest: destinations) {
            finalDestinations.add(fixDestination(dest, defaultDomain));
        }
        return finalDestinations;
    }

    public static String fixDestination(String dest, String defaultDomain) {
        // "user1" with domain "host" becomes "user1@host", while an address that already contains
        // '@' is returned unchanged.
        if (!dest.contains("@")) {
            dest = String.format("%s@%s", dest, defaultDomain);
        }
        return dest;
    }
}

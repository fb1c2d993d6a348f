// Stand-in for Google Play services' InstanceID (a host on the device): the registration token is
// made from the app (its package), the sender id and the scope, so the same app and sender always
// get the same token and others get another.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InstanceID {

    private final String app;

    private InstanceID(String app) {
        this.app = app;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken(authorizedEntity, scope, null);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((app + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(d, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}

/*
 * Fetches a GCM registration token from the Instance ID API for a given sender id.
 */
package br.com.elnoza.tracking.controller;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

class GCMController {

    private String mGcmId;
    private final Context mContext;

    public GCMController(Context context) {
        mContext = context;
    }

    public String getGcmId(String senderId) {
        InstanceID instanceID = InstanceID.getInstance(mContext);
        String token = "";
        try {
            // Blocking network call; on IOException the stack trace is printed and the empty
            // string set above is returned instead.
            token = instanceID.getToken(senderId,
                    "GCM", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return token;
    }
}

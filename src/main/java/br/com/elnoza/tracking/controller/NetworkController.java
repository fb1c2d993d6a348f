/*
 * Classifies the active network connection as Wi-Fi, mobile, or not connected, using
 * ConnectivityManager.
 */
package br.com.elnoza.tracking.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.elnoza.tracking.model.Network;

class NetworkController {

    private final Context mContext;

    public NetworkController(Context context) {
        mContext = context;
    }

    /**
     * getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission.
     */
    public Network.ConnectionTypeEnum getNetworkKind() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any other active type, such as Ethernet or Bluetooth, falls through and is reported as
        // NOT_CONNECTED, exactly like having no active network.
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return Network.ConnectionTypeEnum.WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Network.ConnectionTypeEnum.MOBILE;
            }
        }
        return Network.ConnectionTypeEnum.NOT_CONNECTED;
    }
}

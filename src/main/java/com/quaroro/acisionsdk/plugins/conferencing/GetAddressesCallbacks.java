package com.quaroro.acisionsdk.plugins.conferencing;

import java.util.List;

/**
 * The callbacks triggered when listing banned participants.
 */
public abstract class GetAddressesCallbacks {
        /**
         * Receives the banned addresses asked for by ConferenceSession.getBannedAddresses.
         */
        public abstract void onSuccess ( List<String> addresses );
        public void onError( String error, String description) { }

}

package com.quaroro.acisionsdk.presence;

import java.util.List;

/**
 * Receives presentity updates for the subscriptions. Implementation is up to the caller.
 */
public class PresenceCallbacks {

    /**
     * @param presence the presence object
     * @param presentities the presentities that changed
     */
    public void onPresentity(Presence presence, List<Presentity> presentities) {}
}

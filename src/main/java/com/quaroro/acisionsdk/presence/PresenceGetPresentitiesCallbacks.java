package com.quaroro.acisionsdk.presence;

import java.util.List;

/**
 * Result of a presentity query. Implementation is up to the caller.
 */
public class PresenceGetPresentitiesCallbacks {

    public void onSuccess(Presence presence, List<Presentity> presentities) {}

    /**
     * @param presence the presence object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Presence presence, String type, String message) {}
}

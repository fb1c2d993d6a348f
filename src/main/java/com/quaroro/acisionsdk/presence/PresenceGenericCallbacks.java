package com.quaroro.acisionsdk.presence;

/**
 * Result of a presence request. Implementation is up to the caller.
 */
public class PresenceGenericCallbacks {

    public void onSuccess(Presence presence) {}

    /**
     * @param presence the presence object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Presence presence, String type, String message) {}
}

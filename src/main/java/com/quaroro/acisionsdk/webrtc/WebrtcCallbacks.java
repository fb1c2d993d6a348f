package com.quaroro.acisionsdk.webrtc;

/**
 * The class containing callbacks to notify for changes in the state of the Webrtc object.
 */
public class WebrtcCallbacks {
    /**
     * Notification that one or more address-of-records have been successfully registered.
     */
    public void onRegistered() {
    }

    /**
     * Notification that refreshing a registration has failed,
     * and that the Operator has notified you that it requires the SDK user to re-register.
     */
    public void onRegistrationFailed() {
    }

    /**
     * Notification of a new incoming session.
     *
     * @param newSession the incoming Webrtc session
     */
    public void onIncomingSession(WebrtcSession newSession) {
    }

}

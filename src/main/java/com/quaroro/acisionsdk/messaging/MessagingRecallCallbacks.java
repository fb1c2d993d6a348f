package com.quaroro.acisionsdk.messaging;

/**
 *  Abstract class that represents generic callbacks associated with outbound messages.  Implementation
 *  of the callback is up to the caller.
 * 
 */
public class MessagingRecallCallbacks {
    /**
     * Callback with the result of the recall
     * @param messaging the sending object
     * @param success was recall was completed
     */
    public void onResult(Messaging messaging, boolean success) {}

    /**
     *  Error callback with the error result
     * @param messaging the sending object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Messaging messaging, String type, String message) {}
}

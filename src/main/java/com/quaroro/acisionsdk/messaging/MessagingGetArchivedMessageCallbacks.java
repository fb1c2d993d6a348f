package com.quaroro.acisionsdk.messaging;

/**
 *  Abstract class that represents generic callbacks associated with outbound messages.  Implementation
 *  of the callback is up to the caller.
 */
public class MessagingGetArchivedMessageCallbacks {

    /**
     *  Callback with the result of the message.
     * @param messaging the sending object
     * @param archivedMessage the sent message
     */
    public void onSuccess(Messaging messaging, MessagingArchivedMessage archivedMessage) {}


    /**
     *  Error callback with the error result
     * @param messaging the sending object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Messaging messaging, String type, String message) {}
}

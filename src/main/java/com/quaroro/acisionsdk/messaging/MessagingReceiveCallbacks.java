package com.quaroro.acisionsdk.messaging;

/**
 * Abstract class representing callbacks associated with message receipt.  Implementation of the callback
 * is up to the calling object.
 */
public class MessagingReceiveCallbacks {
    /**
     *  Callback for a received message
     * @param messaging the receiving object
     * @param message a received message
     */
    public void onMessageReceived(Messaging messaging, MessagingReceivedMessage message) {}

    /**
     *  Callback for a received file notification
     * @param messaging the receiving object
     * @param details received files details that have arrived
     */
    public void onFileAvailable(Messaging messaging, MessagingReceivedFileDetails details) {}
}

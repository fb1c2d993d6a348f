package com.quaroro.acisionsdk.messaging;

import java.util.List;

/**
 *  Abstract class that represents generic callbacks associated with outbound messages.  Implementation
 *  of the callback is up to the caller.
 *
 */
public class MessagingGetArchivedMessagesCallbacks {

    /**
     * Callback with the result and the list of {@link MessagingArchivedMessage}
     * @param messaging the sending object
     * @param archivedMessages the list of archived messages
     * @param complete true if the query on the server has completed
     */
    public void onResult(Messaging messaging, List<MessagingArchivedMessage> archivedMessages, boolean complete) {}

    /**
     *  Error callback with the error result
     * @param messaging the sending object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Messaging messaging, String type , String message) {}
}

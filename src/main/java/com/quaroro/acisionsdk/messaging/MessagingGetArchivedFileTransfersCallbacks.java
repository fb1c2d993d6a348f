package com.quaroro.acisionsdk.messaging;

import java.util.List;

/**
 *  Abstract class that represents generic callbacks associated with outbound messages.  Implementation
 *  of the callback is up to the caller.
 */
public class MessagingGetArchivedFileTransfersCallbacks {
    /**
     * Callback with the result and the list of {@link MessagingArchivedFileTransfer}
     * @param messaging the sending object
     * @param archivedFileTransfers the list of archived file transfers
     * @param complete true if the query on the server has completed
     */
    public void onResult(Messaging messaging, List<MessagingArchivedFileTransfer> archivedFileTransfers, boolean complete) {}

    /**
     * Error callback with the error result
     * @param messaging the sending object
     * @param type the type of error
     * @param message error message
     */
    public void onError(Messaging messaging, String type, String message) {}
}

package com.quaroro.acisionsdk.messaging;

import java.util.Date;
import java.util.UUID;

/**
 *  Abstract class representing callbacks associated with message delivery.  Implementation of the callbacks
 *  is up to the calling object.
 */
public class MessagingSendCallbacks {

    /**
     * Callback with the result of the message that was acknowledged in a timely fashion
     * @param messaging the sending object
     */
    public void onMessagingAcknowledged(Messaging messaging) {}

    /**
     * Callback with the result of the message that was acknowledged in a timely fashion
     * @param messaging the sending object
     * @param msgId the message identifier being acknowledged
     */
    public void onMessagingAcknowledged(Messaging messaging, String msgId) {
        // The acknowledgement overloads form a chain: three arguments, then two, then one. A
        // subclass overriding only the simplest form still gets every acknowledgement. An override
        // of a richer form that skips super ends the chain there.
        onMessagingAcknowledged(messaging);
    }

    /**
     * Callback with the result of the message that was acknowledged in a timely fashion
     * @param messaging the sending object
     * @param msgId the message identifier being acknowledged
     * @param submitted date indicating the date and time the message was sent
     */
    public void onMessagingAcknowledged(Messaging messaging, String msgId, Date submitted) {
        onMessagingAcknowledged(messaging, msgId);
    }

    /**
     * Error callback with the error result
     * @param messaging the sending object
     * @param error the type of error
     * @param text error message
     */
    public void onMessagingError(Messaging messaging, String error, String text) {}

    /**
     *  Progress callback that indicates the progress the file upload
     * @param messaging the sending object
     * @param total amount of bytes to be uploaded
     * @param sent amount of bytes sent so far
     */
    public void onMessagingFileUploadProgress(Messaging messaging, Integer total, Integer sent) {}

    /**
     *  Server acknowledgement of a file that was accepted.
     * @param messaging the sending object
     * @param fileTransferID the file identifier that was used in the file transfer
     */
    public void onMessagingFileAccepted(Messaging messaging, String fileTransferID) {}

    /**
     *  Server acknowledgement of a file that was rejected.
     * @param messaging the sending object
     * @param fileTransferID the file identifier that was used in the file transfer
     */
    public void onMessagingFileRejected(Messaging messaging, String fileTransferID) {
        // By default a rejection is reported as an error of type "Refused". The fileTransferID is
        // not passed on.
        onMessagingError(messaging, "Refused", "The user refused the file transfer");
    }

    /**
     * Server acknowledgement of a file that was downloaded.
     * @param messaging the sending object
     * @param fileTransferID the file transfer to be used
     */
    public void onMessagingFileDownloaded(Messaging messaging, String fileTransferID) {
        // By default a download counts as an acknowledgement. The id handed on is the
        // fileTransferID of the downloaded file.
        onMessagingAcknowledged(messaging, fileTransferID);
    }
}

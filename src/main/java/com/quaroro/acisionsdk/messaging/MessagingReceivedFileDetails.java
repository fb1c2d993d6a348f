package com.quaroro.acisionsdk.messaging;

import android.os.Parcelable;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Represents the details of an incoming file that is available on the controller.
 */
public interface MessagingReceivedFileDetails extends Parcelable {
    /**
     *  Returns content type of the message
     * @return a string with the content type
     */
    String getContentType();

    /**
     * Get the content disposition
     * @return a string representing the content disposition
     */
    String getContentDisposition();

    /**
     *  Returns originator of the message
     * @return a string with the originator address
     */
    String getFrom();

    /**
     *  Returns a list of all destinations
     * @return a list of strings representing the To address
     */
    List<String> getRecipients();

    /**
     *  Returns the To address
     * @return a string representing the To address
     */
    String getTo();

    /**
     *  Returns a subject of the file message
     * @return a string with the subject
     */
    String getSubject();

    /**
     *  Returns the message of the file message
     * @return a string with the message
     */
    String getMessage();

    /**
     *  Returns the file ID of the file transfer
     * @return a string with the file transfer ID
     */
    String getFileTransferId();

    /**
     * @deprecated use {@link #getFileTransferId()} instead
     * Returns ID of the file message
     * @return a string with the message ID
     */
    @Deprecated
    String getMessageId();

    /**
     *  Return the name of the file
     * @return a string with the file name
     */
    String getFileName();

    /**
     *  Returns the size of the file
     * @return an int representing the file size, null if unknown
     */
    Integer getFileSize();

    /**
     *  Returns the time the file message was submitted
     * @return a date object with the time when file was submitted
     */
    Date getSubmitted();

    /**
     * Accepts a file into a local file.  Any function using the file must acknowledge delivery
     *
     * @param messaging messaging object used to create the file
     * @param localFile local file describing where to save the file
     * @param callbacks callbacks handling the progress and delivery of the file
     */
    void accept(Messaging messaging, File localFile, MessagingFileDownloadCallbacks callbacks);

    /**
     *  Rejects file transfer.
     * @param messaging messaging object used to create the file
     */
    void reject(Messaging messaging);

    /**
     *  Abort a file transfer.
     * @param messaging messaging object used to create the file
     */
    void abort(Messaging messaging);
}

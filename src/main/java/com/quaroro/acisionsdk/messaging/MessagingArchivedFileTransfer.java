package com.quaroro.acisionsdk.messaging;

import android.os.Parcelable;

import com.quaroro.acisionsdk.messaging.impl.MessagingArchivedFileTransferImpl;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * Instances cross Parcel boundaries through the CREATOR below, which is the one from
 * MessagingArchivedFileTransferImpl, so anything read back from a Parcel as this interface is
 * always built by that class. Any other implementation must write the layout that creator reads.
 * getRecipients holds a status per recipient address, apart from the single overall status from
 * getStatus.
 */
public interface MessagingArchivedFileTransfer extends Parcelable {
    // Parcelable

    Parcelable.Creator<MessagingArchivedFileTransfer> CREATOR = MessagingArchivedFileTransferImpl.CREATOR;

    /**
     *  Get the From address
     * @return a string representing the from address
     */
    String getFrom();

    /**
     *  Get the file transfer ID
     * @return a string with the file transfer ID
     */
    String getFtId();

    /**
     *  Get the To address
     * @return a string representing the To address
     */
    String getTo();

    /**
     *  Get the message associated with the file
     * @return a string representing the message
     */
    String getMessage();

    /**
     *  Get the content type of file
     * @return a string representing the content type
     */
    String getContentType();

    /**
     *  Get the content disposition
     * @return a string representing the content disposition
     */
    String getContentDisposition();

    /**
     *  Get the size of the file
     * @return an int representing the file size
     */
    int getFileSize();

    /**
     *  Get the name of the file
     * @return a string representing the file
     */
    String getFileName();

    /**
     *  Get the subject of the message from the file
     * @return a string representing the subject
     */
    String getSubject();

    /**
     *  Get the timestamp when the message was sent
     * @return a Date object with the timestamp
     */
    Date  getTimestamp();

    /**
     *  Get a map of recipients from recipient addresses to status
     * @return a map of recipients from recipient addresses to status
     */
    Map<String, MessagingArchivedFileTransferStatus> getRecipients();

    /**
     *  Get the status of the message
     * @return a MessagingArchivedFileTransferStatus enumeration representing the file transfer status
     */
    MessagingArchivedFileTransferStatus getStatus();

    /**
     *  Get the file object
     * @param downloadedFile the file to write to next
     * @param callbacks callbacks returns {@link MessagingFileDownloadCallbacks}
     */
    void getFile(File downloadedFile, MessagingFileDownloadCallbacks callbacks);
}

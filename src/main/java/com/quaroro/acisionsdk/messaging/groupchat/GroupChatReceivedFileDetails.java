package com.quaroro.acisionsdk.messaging.groupchat;

import android.os.Parcelable;

import java.io.File;
import java.util.Date;

/**
 * GroupChat received file
 * 
 */
public interface GroupChatReceivedFileDetails extends Parcelable {
    /**
     * Accept the file
     * @param groupChat GroupChat object
     * @param saveAs File to be created for the downloaded content (if it already exists then it will be replaced)
     * @param callbacks Callbacks
     */
    void accept(GroupChat groupChat, File saveAs, GroupChatFileDownloadCallbacks callbacks);

    /**
     * Reject the file
     * @param groupChat GroupChat object
     */
    void reject(GroupChat groupChat);

    /**
     * Abort the download of the file
     * @param groupChat GroupChat object
     */
    void abort(GroupChat groupChat);

    /**
     * Get message ID
     * @return message ID (if included in notification)
     */
    String getMessageId();

    /**
     * Get chat room ID
     * @return Room ID
     */
    String getRoomId();

    /**
     * Get name the originator of the file
     * @return Name originator of the file
     */
    String getFrom();

    /**
     * Get optional short message about the file
     * @return Short message about the file (from notification)
     */
    String getMessage();

    /**
     * Get name of file (from notification)
     * @return Name of the file
     */
    String getFileName();

    /**
     * Get content type (MIME format)
     * @return Content type of the file
     */
    String getContentType();

    /**
     * Get the content disposition
     * @return Content disposition
     */
    String getContentDisposition();

    /**
     * Get the size of the file in bytes
     * @return Size of the file in bytes
     */
    Integer getFileSize();

    /**
     * Get the date/time when the file was submitted to the server
     * @return Date/time when the file was submitted
     */
    Date getSubmitted();
}

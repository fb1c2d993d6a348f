package com.quaroro.acisionsdk.messaging.groupchat;

import java.io.File;

/**
 * File details to be sent to a group chat room
 * 
 */
public class GroupChatFileSendDetails {

    private final String contentType;
    private final String contentDisposition;
    private final File file;
    private final String message;
    private final String notificationMessage;

    /**
     * Constructor
     * @param file File to be sent
     * @param contentType MIME content type
     * @param contentDisposition Content disposition header
     * @param message Short message to present to users, describing the file
     */
    public GroupChatFileSendDetails(File file, String contentType, String contentDisposition, String message) {
        // Same as the five-argument form with no notification message.
        this(file, contentType, contentDisposition, message, null);
    }


    /**
     * Constructor with extra parameter
     * @param file File to be sent
     * @param contentType MIME content type
     * @param contentDisposition Content disposition header
     * @param message Short message to present to users, describing the file
     * @param notificationMessage Notification message
     */
    public GroupChatFileSendDetails(File file, String contentType, String contentDisposition, String message, String notificationMessage) {
        // A null content type becomes "application/binary", so getContentType never returns null.
        // An empty string is kept as given.
        if (contentType == null) {
            this.contentType = "application/binary";
        }
        else {
            this.contentType = contentType;
        }
        // The remaining fields are stored without checks and may be null, including the file
        // itself.
        this.contentDisposition = contentDisposition;
        this.file = file;
        this.message = message;
        this.notificationMessage = notificationMessage;
    }

    /**
     * Get MIME content type
     * @return
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get MIME content disposition
     * @return
     */
    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * Get file to be sent
     * @return
     */
    public File getFile() {
        return file;
    }

    /**
     * Get message (hint to users about the file being sent)
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get notification message
     * @return
     */
    public String getNotificationMessage() {
        return notificationMessage;
    }
}

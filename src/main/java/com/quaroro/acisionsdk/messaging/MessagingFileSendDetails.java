package com.quaroro.acisionsdk.messaging;

import java.io.File;

/**
 * Represents the details of a file sent.
 */
public class MessagingFileSendDetails {
    /**
     * All fields are final and set once in the last constructor; the shorter constructors only
     * fill in nulls.
     */
    private final String contentType;
    private final String contentDisposition;
    private final File   file;
    private final String message;
    private final String subject;
    private final String notificationMessage;

    /**
     * Constructor.
     *
     * @param file the file to send
     * @param contentType the content type
     * @param contentDisposition the content disposition headers, usually in a multipart payload
     * @param message message that goes with the file
     */
    public MessagingFileSendDetails(File file, String contentType, String contentDisposition, String message) {
        // Subject and notification message are left null.
        this(file, contentType, contentDisposition, message, null);
    }

    /**
     * Same as the four-argument form, with the notification message left null.
     */
    public MessagingFileSendDetails(File file, String contentType, String contentDisposition, String message, String subject) {
        this(file, contentType, contentDisposition, message, subject, null);
    }

    public MessagingFileSendDetails(File file, String contentType, String contentDisposition, String message, String subject, String notificationMessage) {
        // A null content type becomes the generic binary type "application/octet-stream", so
        // getContentType never returns null. Every other field is stored as given, null included,
        // with no checks.
        if (contentType == null) {
            this.contentType = "application/octet-stream";
        } else {
            this.contentType = contentType;
        }

        this.contentDisposition = contentDisposition;
        this.file = file;
        this.message = message;
        this.subject = subject;
        this.notificationMessage = notificationMessage;
    }

    /**
     *  Get the content type of file
     * @return a string representing the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     *  Get the content disposition
     * @return a string representing the content disposition
     */
    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * Return the file.
     */
    public File getFile() {
        return file;
    }

    /**
     * Return message
     */
    public String getMessage() {
        return message;
    }

    /**
    * Return message subject (if set)
    * @return String representation of the subject for this file send
    */
    public String getSubject() {
        return subject;
    }

    /**
    * Return the notification message (if set)
    * @return String representation of the notification
    */
    public String getNotificationMessage() {
        return notificationMessage;
    }

}

package com.quaroro.acisionsdk.messaging;

/**
 * Allows the caller to abort a file upload.
 */
public interface MessagingFileUpload {
    /**
     * Aborts the file upload attached with this object.
     */
    void abort();
}

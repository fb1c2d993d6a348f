package com.quaroro.acisionsdk.messaging;

import java.io.File;

/**
 * Abstract class defining the callbacks associated with retrieving an archived file transfer.  Implementation of the callbacks
 * is up to the calling class.
 */
public class MessagingFileDownloadCallbacks {
    /**
     *  Callback to receive the progress of a file download
     * @param messaging the object managing the download
     * @param totalBytes total bytes of the file being downloaded
     * @param bytesReceived number of bytes retrieved
     */
    public void onMessagingFileDownloadProgress(Messaging messaging, Integer totalBytes, Integer bytesReceived) {
    }

    /**
     *  Callback to report an error during download
     * @param messaging the object managing the download
     * @param endpoint the endpoint error from
     * @param error an error message
     */
    public void onMessagingFileDownloadError(Messaging messaging, String endpoint, String error) {
    }

    /**
     *  Callback that indicates the file has been completely downloaded
     * @param messaging the object managing the download
     * @param type the file type of the file
     * @param file the downloaded file object
     */
    public void onMessagingFileDownloaded(Messaging messaging, MessagingReceivedFileDetails type, File file) {
    }
}

package com.quaroro.acisionsdk.messaging.groupchat;

import java.io.File;

/**
 * Default implementation of callbacks to be used when downloading a file received in a group chat
 * 
 */
public class GroupChatFileDownloadCallbacks {
    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onGroupChatFileDownloadError(GroupChat groupChat, String errorId, String message) {
    }

    /**
     * Called on receipt of progress update. If fileSizeBytes is null then the size is unknown (e.g. because the server did not include it in the notification message).
     * @param groupChat GroupChat object
     * @param fileSizeBytes Size of file (bytes) or null if unknown
     * @param bytesReceived Number of bytes received so far
     */
    public void onGroupChatFileDownloadProgress(GroupChat groupChat, Integer fileSizeBytes, Integer bytesReceived) {
    }

    /**
     * Called on completion of download
     * @param groupChat GroupChat object
     * @param details Details of file which has been downloaded
     * @param downloadedFile File containing the data
     */
    public void onGroupChatFileDownloaded(GroupChat groupChat, GroupChatReceivedFileDetails details, File downloadedFile) {
    }
}

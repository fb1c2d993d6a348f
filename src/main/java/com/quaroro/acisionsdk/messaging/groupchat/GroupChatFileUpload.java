package com.quaroro.acisionsdk.messaging.groupchat;

/**
 * GroupChat file upload handler
 * 
 */
public interface GroupChatFileUpload {
    /**
     * Abort the in-progress upload
     */
    void abort();
}

package com.quaroro.acisionsdk.messaging.groupchat;

/**
 * Default implementation of callbacks to be used when sending requests to a group chat room
 * 
 */
public class GroupChatGenericCallbacks {
    /**
     * Called after request has been sent successfully
     * @param groupChat GroupChat object
     */
    public void onSuccess(GroupChat groupChat) {
    }

    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onError(GroupChat groupChat, String errorId, String message) {
    }
}

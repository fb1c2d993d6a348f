package com.quaroro.acisionsdk.messaging.groupchat;

/**
 * Default implementation of callbacks to be used when creating a group chat room
 * 
 */
public abstract class GroupChatCreateRoomCallbacks {

    /**
     * Called after the room has been created
     * @param groupChat GroupChat object
     * @param roomId New room ID (this ID will also be sent with a separate onAddedToChatRoom notification)
     */
    public abstract void onGroupChatRoomCreated(GroupChat groupChat, String roomId);

    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onGroupChatCreateRoomError(GroupChat groupChat, String errorId, String message) {
    }
}

package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

/**
 * Default implementation of callbacks to be used when receiving incoming messages or updates
 * 
 */
public class GroupChatCallbacks {
    /**
     * Called when notification about joining a chat room is received
     * @param groupChat GroupChat object
     * @param roomId Room ID
     * @param subject Subject
     * @param roomType Room type
     * @param members List of MSISDNs of users in the chat room
     * @param groupId Group ID which has been associated with the chat room (can be null)
     */
    public void onAddedToChatRoom(GroupChat groupChat, String roomId, String subject, GroupChat.ChatRoomType roomType, List<String> members, String groupId) {
    }

    /**
     * Called when update about a chat room is received
     * @param groupChat GroupChat object
     * @param roomId Room ID
     * @param subject Subject
     * @param roomType Room type
     * @param members List of MSISDNs of users in the chat room
     * @param groupId Group ID which has been associated with the chat room (can be null)
     */
    public void onChatRoomUpdated(GroupChat groupChat, String roomId, String subject, GroupChat.ChatRoomType roomType, List<String> members, String groupId) {
    }

    /**
     * Called when message received
     * @param groupChat GroupChat object
     * @param roomId Room ID
     * @param message Message details
     */
    public void onMessageReceived(GroupChat groupChat, String roomId, GroupChatReceivedMessage message) {
    }

    /**
     * Called on receipt of file available notification
     * @param groupChat GroupChat object
     * @param roomId Room ID
     * @param details Details of file which is available to be downloaded
     */
    public void onFileAvailable(GroupChat groupChat, String roomId, GroupChatReceivedFileDetails details) {
    }
}

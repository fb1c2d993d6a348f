package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

/**
 * Default implementation of callback to be used when querying a room's details
 * 
 */
public abstract class GroupChatGetRoomDetailsCallbacks {

    /**
     * Called with details about the chat room
     * @param groupChat       GroupChat object
     * @param roomId          Room ID
     * @param subject         Room subject
     * @param chatRoomType    Room type
     * @param members         List of chat room participants as MSISDNs
     * @param sharedGroupName Shared group name, or null if not associated with a shared group
     */
    public abstract void onGroupChatGetRoomDetailsSuccess(GroupChat groupChat, String roomId, String subject, GroupChat.ChatRoomType chatRoomType, List<String> members, String sharedGroupName);

    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onGroupChatGetRoomDetailsError(GroupChat groupChat, String errorId, String message) {
    }
}

package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

/**
 * Default implementation of callbacks to be used when retrieving details about past events related to an archived chat room
 * 
 */
public abstract class GroupChatGetArchivedRoomEventsCallbacks {

    /**
     * Called with the result of a get archive room events request
     * @param groupChat GroupChat object
     * @param records Events
     * @param more True if more records are available to retrieve
     */
    public abstract void onGroupChatGetArchivedRoomEventsResult(GroupChat groupChat, List<GroupChatArchivedRoomEvent> records, boolean more);

    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onGroupChatGetArchivedRoomEventsError(GroupChat groupChat, String errorId, String message) {
    }
}

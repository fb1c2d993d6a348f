package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.List;

/**
 * Default implementation of callbacks to be used when retrieving archived chat room details
 * 
 */
public abstract class GroupChatGetArchivedRoomsCallbacks {
    /**
     * Called with the result of a get archived rooms request
     * @param groupChat GroupChat object
     * @param records Archived room records
     * @param more True if more records are available to retrieve
     */
    public abstract void onGroupChatGetArchivedRoomsResult(GroupChat groupChat, List<GroupChatArchivedRoomDetails> records, boolean more);

    /**
     * Called in the event of any error
     * @param groupChat GroupChat object
     * @param errorId Error ID
     * @param message Error message
     */
    public void onGroupChatGetArchivedRoomsError(GroupChat groupChat, String errorId, String message) {
    }
}

package com.quaroro.acisionsdk.messaging.groupchat;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * GroupChat SDK
 * 
 */
public interface GroupChat {
    /**
     * Group chat room type
     */
    public enum ChatRoomType {
        /**
         * Rooms of this type are created by createAdHocChatRoom with an optional subject and
         * member list. Only this type can be left with leaveAdHocChatRoom. Only this type takes a
         * member list through updateAdHocChatRoom, which adds members and keeps the subject when
         * it is null. Archived records of this type come from getArchivedAdHocRooms.
         */
        CHAT_ROOM_TYPE_AD_HOC,
        /**
         * Rooms of this type are bound to a group ID given to createChatRoomForSharedGroup.
         * updateSharedGroupChatRoom changes only the subject and takes no member list. Archived
         * records come from getArchivedSharedGroupRooms, which is keyed by that group ID. Values
         * of this enum are compared with == in the equals methods of archived records. Their
         * hashCode is identity-based, so a hash that includes a room type differs between process
         * runs and must not be stored.
         */
        CHAT_ROOM_TYPE_SHARED_GROUP
    }

    /**
     * Set callback methods
     * @param callbacks Callbacks to be used
     */
    public void setCallbacks(GroupChatCallbacks callbacks);

    /**
     * Create an ad-hoc group chat room
     * @param subject Room subject (optional)
     * @param members List of members (optional)
     * @param callbacks Callbacks (optional)
     */
    public void createAdHocChatRoom(String subject, List<String> members, GroupChatCreateRoomCallbacks callbacks);

    /**
     * Create a shared group chat room
     * @param groupId The group ID of the shared group
     * @param callbacks Callbacks (optional)
     */
    public void createChatRoomForSharedGroup(String groupId, String subject, GroupChatCreateRoomCallbacks callbacks);

    /**
     * Leave a chat room (applies to ad-hoc chat rooms only)
     * @param roomId Room ID
     * @param callbacks Callbacks (optional)
     */
    public void leaveAdHocChatRoom(String roomId, GroupChatGenericCallbacks callbacks);

    /**
     * Request chat room message recording to be started
     * @param roomId Room ID
     * @param callbacks Callbacks (optional)
     */
    public void startRecordingChatRoom(String roomId, GroupChatGenericCallbacks callbacks);

    /**
     * Request chat room message recording to be stopped
     * @param roomId Room ID
     * @param callbacks Callbacks (optional)
     */
    public void stopRecordingChatRoom(String roomId, GroupChatGenericCallbacks callbacks);

    /**
     * Get chat room details
     * @param roomId Room ID
     * @param callbacks Callbacks
     */
    public void getChatRoomDetails(String roomId, GroupChatGetRoomDetailsCallbacks callbacks);

    /**
     * Update ad-hoc group chat room
     * @param roomId Room ID
     * @param subject Room subject (optional, can be null to keep unchanged)
     * @param members List of room members to be added (optional, can be null)
     * @param callbacks Callbacks (optional)
     */
    public void updateAdHocChatRoom(String roomId, String subject, List<String> members, GroupChatGenericCallbacks callbacks);

    /**
     * Update shared group chat room
     * @param roomId
     * @param subject
     * @param callbacks
     */
    public void updateSharedGroupChatRoom(String roomId, String subject, GroupChatGenericCallbacks callbacks);

    /**
     * Send a message to a chat room
     * @param roomId Room ID
     * @param content Content
     */
    public void sendToChatRoom(String roomId, String content);

    /**
     * Send a message to a chat room
     * @param roomId Room ID
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     */
    public void sendToChatRoom(String roomId, String content, GroupChatMessageSendOptions messageSendOptions);

    /***
     * Send a message to a chat room
     * @param roomId Room ID
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     * @param callbacks Callbacks (optional)
     */
    public void sendToChatRoom(String roomId, String content, GroupChatMessageSendOptions messageSendOptions, GroupChatSendCallbacks callbacks);

    /**
     * Send a file to a chat room
     * @param roomId Room ID
     * @param outgoingFile Details of file to be sent
     * @return File upload handler object (can be used to abort upload in progress)
     */
    public GroupChatFileUpload sendFileToChatRoom(String roomId, GroupChatFileSendDetails outgoingFile);

    /**
     * Send a file to a chat room
     * @param roomId Room ID
     * @param outgoingFile Details of file to be sent
     * @param callbacks Callbacks (optional)
     * @return File upload handler object (can be used to abort upload in progress)
     */
    public GroupChatFileUpload sendFileToChatRoom(String roomId, GroupChatFileSendDetails outgoingFile, GroupChatSendCallbacks callbacks);

    /**
     * Send a private message to a chat room member
     * @param roomId Room ID
     * @param memberId Member ID
     * @param content Content
     */
    public void sendPrivatelyToChatRoomMember(String roomId, String memberId, String content);

    /**
     * Send a private message to a chat room member
     * @param roomId Room ID
     * @param memberId Member ID
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     */
    public void sendPrivatelyToChatRoomMember(String roomId, String memberId, String content, GroupChatMessageSendOptions messageSendOptions);
	
    /**
     * Send a private message to a chat room member
     * @param roomId Room ID
     * @param memberId Member ID
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     * @param callbacks Callbacks (optional)
     */
    public void sendPrivatelyToChatRoomMember(String roomId, String memberId, String content, GroupChatMessageSendOptions messageSendOptions, GroupChatSendCallbacks callbacks);

    /**
     * Reply to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     */
    public void replyToChatRoom(GroupChatReceivedMessage message, String content);

    /**
     * Reply to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     */
    public void replyToChatRoom(GroupChatReceivedMessage message, String content, GroupChatMessageSendOptions messageSendOptions);

    /**
     * Reply to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     * @param messageSendOptions Message send options (optional)
     * @param callbacks Callbacks (optional)
     */
    public void replyToChatRoom(final GroupChatReceivedMessage message, String content, GroupChatMessageSendOptions messageSendOptions, GroupChatSendCallbacks callbacks);

    /**
     * Reply privately to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     */
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String content);

    /**
     * Reply privately to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     * @param options Message send options (optional)
     */
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String content, GroupChatMessageSendOptions options);

    /**
     * Reply privately to a message received in a chat room
     * @param message Message to reply to
     * @param content Content
     * @param options Message send options (optional)
     * @param callbacks Callbacks (optional)
     */
    public void replyPrivatelyToSender(GroupChatReceivedMessage message, String content, GroupChatMessageSendOptions options, GroupChatSendCallbacks callbacks);

    /**
     * Retrieve an archived chat room file
     * @param roomId Room ID
     * @param ftId File transfer ID
     * @param destinationFile File to be written to
     * @param callbacks Callbacks (optional)
     */
    public void retrieveArchivedFile(String roomId, String ftId, File destinationFile, GroupChatFileDownloadCallbacks callbacks);

    /**
     * Get details about ad-hoc chat rooms
     * @param since Get records for chat rooms since this time (optional)
     * @param ascending If true, return records in ascending order, else descending order
     * @param callbacks Callbacks (optional)
     */
    public void getArchivedAdHocRooms(Date since, boolean ascending, GroupChatGetArchivedRoomsCallbacks callbacks);

    /**
     * Get details of a shared group's chat rooms
     * @param groupId Group ID
     * @param since Get records for chat rooms since this time (optional)
     * @param ascending If true, return records in ascending order, else descending order
     * @param callbacks Callbacks (optional)
     */
    public void getArchivedSharedGroupRooms(String groupId, Date since, boolean ascending, GroupChatGetArchivedRoomsCallbacks callbacks);

    /**
     * Get details about past events related to an archived chat room
     * @param roomId Room ID
     * @param since Get records for events since this time (optional)
     * @param ascending If true, return records in ascending order, else descending order
     * @param callbacks Callbacks (optional)
     */
    public void getArchivedRoomEvents(String roomId, Date since, boolean ascending, GroupChatGetArchivedRoomEventsCallbacks callbacks);
}

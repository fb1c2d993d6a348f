package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;

/**
 * The GroupChatSendCallbacks class provides methods that will be called when the status of a group chat message is updated.
 * 
 * A group chat message can take some time to be delivered. These methods will allow the application developer to be notified when certain events occur.
 * 
 */
public class GroupChatSendCallbacks {

	/**
	 * Called when the Group Chat server has acknowledged a message was received
	 * @deprecated Use {@code onGroupChatMessageAcknowledged(GroupChat, String, Date)} instead
	 * @param groupChat A representation of the room in which the communication took place
	 * @param srvMsgId  The message id given by the CNP server.
	 */
    @Deprecated
    public void onGroupChatMessageAcknowledged(GroupChat groupChat, String srvMsgId){};

    /**
     * Called when the Group Chat server has acknowledged a message was received
     *
     * @param groupChat A representation of the room in which the communication took place
     * @param srvMsgId The message id given by the CNP server.
     * @param submitted When the message was submitted
     */
    public void onGroupChatMessageAcknowledged(GroupChat groupChat, String srvMsgId, Date submitted) {
        // Call default to preserve backwards compatibility
        onGroupChatMessageAcknowledged(groupChat, srvMsgId);
    }
	
	/**
	 * Called when the Group Chat server has rejected a message
	 * @deprecated Use {@code onGroupChatError(GroupChat, String, String)} instead
	 * @param groupChat A representation of the room in which the communication took place
	 * @param rejectionCode A String containing an error code
	 * @param rejectionDescription A String containing a description of the error
	 */
    @Deprecated
    public void onGroupChatMessageError(GroupChat groupChat, String rejectionCode, String rejectionDescription){};

    /**
     * Called when the Group Chat server has rejected a message
     *
     * @param groupChat A representation of the room in which the communication took place
     * @param errorCode A String containing an error code
     * @param errorDescription A String containing a description of the error
     */
    public void onGroupChatError(GroupChat groupChat, String errorCode, String errorDescription) {
        // Forwards to the deprecated onGroupChatMessageError so that subclasses which only
        // override the old method are still notified. A subclass that overrides this method
        // without calling super stops the deprecated one from being called.
        onGroupChatMessageError(groupChat, errorCode, errorDescription);
    }

	/**
	 * This method will be called when the status of a file being sent by a group chat message is updated. 
	 * It will not be called if sending a text-only message.
	 * 
	 * This method will be called once the file upload progress changes. If, for some reason, the system is unable to retrieve the file size or the uploaded bytes quantity, a NULL value will be sent.
	 * 
	 * @param groupChat A representation of the room in which the communication took place
	 * @param totalBytes The total amount of bytes to be sent in the attached file.
	 * @param uploadedBytes The amount of bytes that have been already been sent in the attached file.
	 */
    public void onGroupChatFileUploadProgress(GroupChat groupChat, Integer totalBytes, Integer uploadedBytes){}

    /**
     * Called when the CNP server accepts a file in a message
     *
     * @param groupChat A representation of the room in which the communication took place
     * @param serverId An id to identify the file on the CNP server
     */
    public void onGroupChatFileAccepted(GroupChat groupChat, String serverId){}

    /**
     * Called when the CNP server rejects a file in a message
     *
     * @param groupChat A representation of the room in which the communication took place
     * @param reason The reason for the rejection
     */
    public void onGroupChatFileRejected(GroupChat groupChat, String reason){}

    /**
     * Called when the file for a received message has downloaded successfully.
     *
     * @param groupChat A representation of the room in which the communication took place
     * @param path The path of the file downloaded
     */
    public void onGroupChatFileDownloaded(GroupChat groupChat, String path){}
}

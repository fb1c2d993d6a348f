package com.quaroro.acisionsdk.messaging;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 *  API for sending, receiving, and archive access.
 */
public interface Messaging {
    /**
     * Abstraction for the set of capabilities needed to send a message (content or file) to various
     * destinations.
     */

    /**
     *  Sends a message to a destination (usually a phone number).
     * @param destination the destination to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     * @param callbacks object to receive callbacks on result
     */
    void sendToDestination(String destination, String msgContent, MessagingSendOptions options, MessagingSendCallbacks callbacks);

     /**
     * Sends a message to a destination (usually a phone number).
     * @param destination the destination to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     */
    void sendToDestination(String destination, String msgContent, MessagingSendOptions options);

    /**
     * Sends a message to a destination (usually a phone number).
     * @param destination the destination to send to
     * @param msgContent the content to send
     */
    void sendToDestination(String destination, String msgContent);

    /**
     * Sends a message to multiple destinations (usually a phone numbers).
     * @param destinations a list of destinations to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     * @param callbacks object to receive callbacks on result
     */
    void sendToDestinations(List<String> destinations, String msgContent, MessagingSendOptions options, MessagingSendCallbacks callbacks);

     /**
     * Sends a message to multiple destinations (usually a phone numbers).
     * @param destinations a list of destinations to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     */
    void sendToDestinations(List<String> destinations, String msgContent, MessagingSendOptions options);

    /**
     * Sends a message to multiple destinations (usually a phone numbers).
     * @param destinations a list of destinations to send to
     * @param msgContent the content to send
     */
    void sendToDestinations(List<String> destinations, String msgContent);

     /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param group the name of the group to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     * @param callbacks object to receive callbacks on result
     */
    void sendToGroup(String group, String msgContent, MessagingSendOptions options, MessagingSendCallbacks callbacks);

     /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param group the name of the group to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     */
    void sendToGroup(String group, String msgContent, MessagingSendOptions options);

    /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param group the name of the group to send to
     * @param msgContent the content to send
     */
    void sendToGroup(String group, String msgContent);

     /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param groupId the id of the group to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     * @param callbacks object to receive callbacks on result
     */
    void sendToGroupId(String groupId, String msgContent, MessagingSendOptions options, MessagingSendCallbacks callbacks);

     /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param groupId the id of the group to send to
     * @param msgContent the content to send
     * @param options options on how to send the message
     */
    void sendToGroupId(String groupId, String msgContent, MessagingSendOptions options);

    /**
     * Sends a message to a group (usually a name contaning multiple contacts).  The content is sent
     * to all contacts on a group.
     * @param groupId the id of the group to send to
     * @param msgContent the content to send
     */
    void sendToGroupId(String groupId, String msgContent);

    /**
     * Sends a file to a destination (usually a phone number).  The file will be sent according to the
     * send details.
     * @param destination the destination to send to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @param callbacks object to receive callbacks on result
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails details, MessagingSendCallbacks callbacks);

    /**
     * Sends a file to a destination (usually a phone number).
     * @param destination the destination to send to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails details);

    /**
     * Sends a file to a list of destinations (usually phone numbers). The file will be sent according
     * to the send details.
     * @param destinations a list of destinations to send to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @param callbacks object to receive callbacks on result
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToDestinations(List<String> destinations, MessagingFileSendDetails details, MessagingSendCallbacks callbacks);

    /**
     * Sends a file to a list of destinations (usually phone numbers).
     * @param destinations a list of destinations to send to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToDestinations(List<String> destinations, MessagingFileSendDetails details);

    /**
     * Sends a file to a group (usually a group name) with all contacts assigned to the group.
     * @param group the name of the group to send the file to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @param callbacks object to receive callbacks on result
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToGroup(String group, MessagingFileSendDetails details, MessagingSendCallbacks callbacks);

    /**
     * Sends a file to a group (usually a group name) with all contacts assigned to the group.
     * @param group the name of the group to send the file to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToGroup(String group, MessagingFileSendDetails details);

    /**
     * Sends a file to a group (usually a group id) with all contacts assigned to the group.
     * @param groupId the id of the group to send the file to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @param callbacks object to receive callbacks on result
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToGroupId(String groupId, MessagingFileSendDetails details, MessagingSendCallbacks callbacks);

    /**
     * Sends a file to a group (usually a group id) with all contacts assigned to the group.
     * @param groupId the id of the group to send the file to
     * @param details the details of the file being sent, see {@link MessagingFileSendDetails}
     * @return {@link MessagingFileUpload}
     */
    MessagingFileUpload sendFileToGroupId(String groupId, MessagingFileSendDetails details);

    /**
     * Start recording a conversation based on a user ID and a conversation ID.  Any messages in this
     * conversation will be archive.
     * @param userId the user ID of the contact to start recording on
     * @param conversationId the conversation ID of the conversation to record
     * @param callbacks object to receive callbacks on result
     */
    void startRecordingConversation(String userId, String conversationId, MessagingGenericCallbacks callbacks);

    /**
     * Stop recording a conversation based on a user ID and a conversation ID.  Any messages in this
     * conversation will no longer be archive.
     * @param userId the user ID of the contact to stop recording on
     * @param conversationId the conversation ID of the conversation to record
     * @param callbacks object to receive callbacks on result
     */
    void stopRecordingConversation(String userId, String conversationId, MessagingGenericCallbacks callbacks);

    /**
     * Attempts to recall a message from another conversation
     * @param msgId the message ID to recall
     * @param callbacks object to receive callbacks on result
     */
    void recallMessage(String msgId, MessagingRecallCallbacks callbacks);

    /**
     * Retrieves a list of all archived messages (up to the server configuration).
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedMessages(MessagingGetArchivedMessagesCallbacks callbacks);

    /**
     * Retrieves a list of archived messages based on the contact ID.
     * @param contactID the identity of the contact to retrieve messages
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedMessagesByContact(String contactID, MessagingGetArchivedMessagesCallbacks callbacks);

    /**
     * Retrieves a list of archived messages based on a tag.
     * @param tag the tag to search on
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedMessagesByTag(String tag, MessagingGetArchivedMessagesCallbacks callbacks);

    /**
     * Retrieves a list of archived messages based on a time range.
     * @param fromDate the date to start retrieving messages
     * @param toDate the ending date to retrieve messages
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedMessagesByDate(Date fromDate, Date toDate, MessagingGetArchivedMessagesCallbacks callbacks);

    /**
     * Retrieves a single archived message.
     * @param msgId the msgId to retrieve
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedMessage(String msgId, MessagingGetArchivedMessageCallbacks callbacks);

    /**
     * Sets the tags of an archived message.
     * @param msgId the msgId of the message to receive the tag
     * @param tags array of tags to set
     * @param callbacks object to receive callbacks on result
     */
    void setArchivedMessageTags(String msgId, String[] tags, MessagingGenericCallbacks callbacks);

    /**
     * Retrieves a list of all archived file transfers (up to the server configuration). Note:
     * archived file transfers are stored and disposed of in the same way as archived messages.
     * @param callbacks object to receive callbacks on result
     */
    void getArchivedFileTransfers(MessagingGetArchivedFileTransfersCallbacks callbacks);

    /**
     * Retrieves an archived files.
     * @param ftId the identity of the file transfer
     * @param destinationFile the file to create
     * @param callbacks object to receive callbacks on result
     */
    void retrieveArchivedFile(String ftId, File destinationFile, MessagingFileDownloadCallbacks callbacks);

     /**
      * Sets the callback to receive incoming messages
      * @param callbacks abstract object {@link MessagingReceiveCallbacks}
      * @return true if the callbacks are valid and set, false otherwise
     */
    boolean setCallbacks(MessagingReceiveCallbacks callbacks);

    /**
     * Sets the global options for messaging to be used with outbound messages.
     * @param options global options to be used with outbound messages {@link MessagingOptions}
     */
    void setOptions(MessagingOptions options);
}

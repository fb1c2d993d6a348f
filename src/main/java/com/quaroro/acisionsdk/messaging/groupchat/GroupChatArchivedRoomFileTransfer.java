package com.quaroro.acisionsdk.messaging.groupchat;

import java.io.File;
import java.util.Date;

/**
 * File transfer event which occurred in a chat room
 * 
 */
public class GroupChatArchivedRoomFileTransfer extends GroupChatArchivedRoomEvent {

    /**
     * Held only so that getFile can delegate to it. It is left out of equals and hashCode.
     */
    private final GroupChat groupChat;
    private final String contentType;
    private final String contentDisposition;
    private final String fileName;
    /**
     * Stored as an int, so sizes above 2147483647 bytes cannot be represented.
     */
    private final int fileSize;
    private final String message;
    private final String from;
    private final String ftId;

    /**
     * Constructor - for internal use only
     * @param eventTime
     * @param groupChat
     * @param contentType
     * @param contentDisposition
     * @param fileName
     * @param fileSize
     * @param message
     * @param from
     * @param ftId
     */
    public GroupChatArchivedRoomFileTransfer(Date eventTime, GroupChat groupChat, String contentType, String contentDisposition, String fileName, int fileSize, String message, String from, String ftId, String roomId) {
        super(eventTime, roomId);
        this.groupChat = groupChat;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.message = message;
        this.from = from;
        this.ftId = ftId;
    }

    @Override
    public GroupChatArchivedRoomEventType getEventType() {
        return GroupChatArchivedRoomEventType.EVENT_TYPE_ROOM_FILE_TRANSFER;
    }

    /**
     * Get file transfer ID
     * @return
     */
    public String getFtId() {
        return ftId;
    }

    /**
     * Get name of sender of file
     * @return
     */
    public String getFrom() {
        return from;
    }

    /**
     * Get message (can be null)
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get name of file
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get file size
     * @return
     */
    public int getFileSize() {
        return fileSize;
    }

    /**
     * Get content type
     * @return
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get disposition
     * @return
     */
    public String getContentDisposition() {
        return contentDisposition;
    }

    /**
     * Retrieve file from the archive (shortcut for GroupChat.retrieveArchivedFile)
     * @param destinationFile File to be written to
     * @param callbacks Callbacks
     */
    public void getFile(File destinationFile, final GroupChatFileDownloadCallbacks callbacks) {
        // Uses the roomId from the base class together with this record's ftId. destinationFile
        // and callbacks are passed on unchanged.
        groupChat.retrieveArchivedFile(roomId, ftId, destinationFile, callbacks);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super.equals repeats the class check and compares eventTime and roomId. The checks below
        // only add this subclass's fields.
        if (!super.equals(o)) {
            return false;
        }

        GroupChatArchivedRoomFileTransfer that = (GroupChatArchivedRoomFileTransfer) o;

        if (fileSize != that.fileSize) {
            return false;
        }
        if (contentDisposition != null ? !contentDisposition.equals(that.contentDisposition) : that.contentDisposition != null) {
            return false;
        }
        if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null) {
            return false;
        }
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) {
            return false;
        }
        if (from != null ? !from.equals(that.from) : that.from != null) {
            return false;
        }
        if (ftId != null ? !ftId.equals(that.ftId) : that.ftId != null) {
            return false;
        }
        // Every field here is compared null-safely, so two transfers whose fields are all null can
        // still be equal.
        return !(message != null ? !message.equals(that.message) : that.message != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + (contentDisposition != null ? contentDisposition.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        // fileSize is added directly without hashing. For example, with every other field null,
        // sizes 10 and 11 give hashes that differ by exactly 1.
        result = 31 * result + fileSize;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (ftId != null ? ftId.hashCode() : 0);
        return result;
    }
}

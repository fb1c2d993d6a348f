/*
 * Represents one archived chat message, sent either to the whole room or privately, returned among
 * the events of a get-archived-room-events result. It adds sender, recipient, content type and
 * content to the time and room ID held by the base class. equals, hashCode and toString all chain
 * to the base, so every field takes part.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;

/**
 * A group chat message which occurred in a chat room
 * 
 */
public class GroupChatArchivedRoomMessage extends GroupChatArchivedRoomEvent {

    private final String from;
    private final boolean privateMessage;
    /**
     * The constructor accepts any pairing of to and privateMessage; equals compares the two
     * independently.
     */
    private final String to;
    private final String contentType;
    private final String content;

    /**
     * Constructor - for internal use only
     * @param eventTime
     * @param from
     * @param privateMessage
     * @param to
     * @param contentType
     * @param content
     */
    public GroupChatArchivedRoomMessage(Date eventTime, String from, boolean privateMessage, String to, String contentType, String content, String roomId) {
        super(eventTime, roomId);
        this.from = from;
        this.privateMessage = privateMessage;
        this.to = to;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public GroupChatArchivedRoomEventType getEventType() {
        return GroupChatArchivedRoomEventType.EVENT_TYPE_ROOM_MESSAGE;
    }

    /**
     * Get message sender
     * @return
     */
    public String getFrom() {
        return from;
    }

    /**
     * Flag indicating whether the message was a private message
     * @return
     */
    public boolean isPrivateMessage() {
        return privateMessage;
    }

    /**
     * If private message, name of recipient (can be null)
     * @return
     */
    public String getTo() {
        return to;
    }

    /**
     * Get content type
     * @return
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Get content
     * @return
     */
    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super.equals matches class, event time and room ID first, so the fields below are
        // compared only for events in the same room at the same time.
        if (!super.equals(o)) {
            return false;
        }

        GroupChatArchivedRoomMessage message = (GroupChatArchivedRoomMessage) o;

        if (privateMessage != message.privateMessage) {
            return false;
        }
        // content and from are dereferenced directly here and in hashCode, so both must be
        // non-null. contentType and to may be null, and a pair of nulls counts as equal.
        if (!content.equals(message.content)) {
            return false;
        }
        if (contentType != null ? !contentType.equals(message.contentType) : message.contentType != null) {
            return false;
        }
        if (!from.equals(message.from)) {
            return false;
        }
        // The double negation yields true when the recipients match, including when both are null.
        return !(to != null ? !to.equals(message.to) : message.to != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + from.hashCode();
        // A private message adds 1 and any other adds 0. Three more fields are folded in after
        // this step, so two messages that differ only in privateMessage get hashes that differ by
        // 31 cubed, which is 29791.
        result = 31 * result + (privateMessage ? 1 : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + content.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Appends the base toString, so the output ends with the event time; roomId is not
        // printed.
        return "GroupChatArchivedRoomMessage{" +
                "from='" + from + '\'' +
                ", privateMessage=" + privateMessage +
                ", to='" + to + '\'' +
                ", contentType='" + contentType + '\'' +
                ", content='" + content + '\'' +
                "} " + super.toString();
    }
}

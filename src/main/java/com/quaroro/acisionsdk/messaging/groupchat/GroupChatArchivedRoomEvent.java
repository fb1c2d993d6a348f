/*
 * Base for the three kinds of archived room event. It keeps the event time and room ID that all of
 * them share. Each subclass reports its kind through getEventType and extends equals and hashCode
 * with its own fields.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;

/**
 * A chat room event returned when retrieving archives
 * 
 */
public abstract class GroupChatArchivedRoomEvent {

    public enum GroupChatArchivedRoomEventType {
        EVENT_TYPE_ROOM_UPDATE,
        EVENT_TYPE_ROOM_MESSAGE,
        EVENT_TYPE_ROOM_FILE_TRANSFER
    }

    protected final Date eventTime;
    protected final String roomId;

    /**
     * Constructor - for internal use only
     * @param eventTime
     * @param roomId
     */
    protected GroupChatArchivedRoomEvent(Date eventTime, String roomId) {
        this.eventTime = eventTime;
        this.roomId = roomId;
    }

    /**
     * Get event time
     * @return
     */
    public final Date getEventTime() {
        return this.eventTime;
    }

    /**
     * Get room ID
     * @return
     */
    public String getRoomId() {
        return roomId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GroupChatArchivedRoomEvent that = (GroupChatArchivedRoomEvent) o;

        // Both fields are dereferenced without null checks, so they are expected to be set. The
        // getClass test above keeps a message and an update with the same time and room from
        // counting as equal.
        return eventTime.equals(that.eventTime) && roomId.equals(that.roomId);

    }

    @Override
    public int hashCode() {
        int result = eventTime.hashCode();
        result = 31 * result + roomId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "GroupChatArchivedRoomEvent{" +
                "eventTime=" + eventTime +
                '}';
    }

    /**
     * Get event type
     * @return
     */
    public abstract GroupChatArchivedRoomEventType getEventType();
}

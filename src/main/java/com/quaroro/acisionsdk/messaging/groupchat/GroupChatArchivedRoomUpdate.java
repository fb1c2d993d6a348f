/*
 * Records one archived change to a chat room: the user who made it, the new subject, and the
 * members added and removed. It is one of the three event kinds a room-events result can carry. It
 * builds on the base class's time and room ID and extends equals, hashCode and toString with its
 * own four fields.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;
import java.util.List;

/**
 * A chat room update event
 * 
 */
public class GroupChatArchivedRoomUpdate extends GroupChatArchivedRoomEvent {

    private final String user;
    private final String subject;
    /**
     * Both member lists are kept as the references passed in, so later changes to them show
     * through the getters and shift equals and hashCode. Either list may be null.
     */
    private final List<String> addedMembers;
    private final List<String> removedMembers;

    /**
     * Constructor - for internal use only
     * @param eventTime
     * @param user
     * @param subject
     * @param addedMembers
     * @param removedMembers
     */
    public GroupChatArchivedRoomUpdate(Date eventTime, String user, String subject, List<String> addedMembers, List<String> removedMembers, String roomId) {
        super(eventTime, roomId);
        this.user = user;
        this.subject = subject;
        this.addedMembers = addedMembers;
        this.removedMembers = removedMembers;
    }

    @Override
    public GroupChatArchivedRoomEventType getEventType() {
        return GroupChatArchivedRoomEventType.EVENT_TYPE_ROOM_UPDATE;
    }

    /**
     * Get name of user who made the update
     * @return
     */
    public String getUser() {
        return user;
    }

    /**
     * Get new chat room subject/topic
     * @return
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Get names of added chat room members
     * @return
     */
    public List<String> getAddedMembers() {
        return addedMembers;
    }

    /**
     * Get names of removed chat room members
     * @return
     */
    public List<String> getRemovedMembers() {
        return removedMembers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        GroupChatArchivedRoomUpdate that = (GroupChatArchivedRoomUpdate) o;

        // This runs only after super.equals has matched class, event time and room ID. subject and
        // both lists are compared null-safely, with two nulls counting as equal. user is
        // dereferenced at the end and in hashCode, so it must be non-null.
        if (addedMembers != null ? !addedMembers.equals(that.addedMembers) : that.addedMembers != null) {
            return false;
        }
        if (removedMembers != null ? !removedMembers.equals(that.removedMembers) : that.removedMembers != null) {
            return false;
        }
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) {
            return false;
        }
        return user.equals(that.user);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + user.hashCode();
        // A null subject or list adds 0 at its step. For example, with subject and both lists
        // null, the result is (31 times the base hash plus the user hash) times 29791, wrapping on
        // int overflow.
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (addedMembers != null ? addedMembers.hashCode() : 0);
        result = 31 * result + (removedMembers != null ? removedMembers.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Each list is printed through its own toString, or as "null" when missing, and the base
        // string with the event time is appended.
        return "GroupChatArchivedRoomUpdate{" +
                "user='" + user + '\'' +
                ", subject='" + subject + '\'' +
                ", addedMembers=" + addedMembers +
                ", removedMembers=" + removedMembers +
                "} " + super.toString();
    }
}

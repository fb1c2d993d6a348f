/*
 * Holds a summary of one archived chat room, as delivered in the records list of a
 * get-archived-rooms result. The constructor sets every final field once and the getters hand them
 * back. equals and hashCode both use the same seven fields, so two summaries built from the same
 * values match as keys in sets and maps.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import java.util.Date;
import java.util.List;

/**
 * Archived chat room summary data
 * 
 */
public class GroupChatArchivedRoomDetails {

    private final String roomId;
    private final Date creationTime;
    private final String creator;
    private final String initialSubject;
    /**
     * The list reference passed to the constructor is stored as given, so later changes to that
     * list show through getInitialMembers and alter equals and hashCode.
     */
    private final List<String> initialMembers;
    private final GroupChat.ChatRoomType roomType;
    private final String groupId;

    /**
     * Constructor - for internal use only
     * @param roomId
     * @param creationTime
     * @param creator
     * @param initialSubject
     * @param roomType
     * @param initialMembers
     * @param groupId
     */
    public GroupChatArchivedRoomDetails(String roomId, Date creationTime, String creator, String initialSubject, GroupChat.ChatRoomType roomType, List<String> initialMembers, String groupId) {
        this.roomId = roomId;
        this.creationTime = creationTime;
        this.creator = creator;
        this.initialSubject = initialSubject;
        this.initialMembers = initialMembers;
        this.roomType = roomType;
        this.groupId = groupId;
    }

    public String getRoomId() {
        return roomId;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public String getCreator() {
        return creator;
    }

    public String getInitialSubject() {
        return initialSubject;
    }

    public List<String> getInitialMembers() {
        return initialMembers;
    }

    public GroupChat.ChatRoomType getRoomType() {
        return roomType;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GroupChatArchivedRoomDetails that = (GroupChatArchivedRoomDetails) o;

        // creationTime, creator and roomId are dereferenced without null checks here and in
        // hashCode, so both methods expect them to be set. initialSubject, initialMembers and
        // groupId may be null, and two nulls count as equal.
        if (!creationTime.equals(that.creationTime)) {
            return false;
        }
        if (!creator.equals(that.creator)) {
            return false;
        }
        if (groupId != null ? !groupId.equals(that.groupId) : that.groupId != null) {
            return false;
        }
        if (initialMembers != null ? !initialMembers.equals(that.initialMembers) : that.initialMembers != null) {
            return false;
        }
        if (initialSubject != null ? !initialSubject.equals(that.initialSubject) : that.initialSubject != null) {
            return false;
        }
        if (!roomId.equals(that.roomId)) {
            return false;
        }
        // roomType is an enum, so an identity comparison is enough.
        return roomType == that.roomType;

    }

    @Override
    public int hashCode() {
        // Each step multiplies the running value by 31 and adds the next field's hash, with 0 for
        // a null optional field. roomType is dereferenced here, so hashing needs it non-null even
        // though equals only compares it with ==.
        int result = roomId.hashCode();
        result = 31 * result + creationTime.hashCode();
        result = 31 * result + creator.hashCode();
        result = 31 * result + (initialSubject != null ? initialSubject.hashCode() : 0);
        result = 31 * result + (initialMembers != null ? initialMembers.hashCode() : 0);
        result = 31 * result + roomType.hashCode();
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        return result;
    }
}

/*
 * An immutable record of one message received in a group chat: the room, sender, sending device,
 * content and content type, a private-message flag, the server message id and the submit time in
 * epoch milliseconds. The public constructor fills every field once, and the getters only read
 * them. The Parcelable methods let the record cross Android process or component boundaries:
 * writeToParcel and the private Parcel constructor handle the fields in the same order, and
 * CREATOR joins the two.
 */
package com.quaroro.acisionsdk.messaging.groupchat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * An instant message received into a group chat.
 * 
 */
public class GroupChatReceivedMessage implements Parcelable {
	private final String roomId;
	private final String content;
	private final String from;
    private final String contentType;
    private final String fromDevice;
    private final boolean privateMessage;
    private final String msgId;
    /**
     * Submit time in milliseconds since the epoch; it is kept as a number and turned into a Date
     * only when read.
     */
    private final Long submitted;
	
	/**
	 * Construct a GroupChatReceivedMessage
	 * @param roomId The groupchat identifier where the message has been received
	 * @param content The content of the message
	 * @param from 
	 * @param fromDevice
	 * @param contentType 
	 * @param privateMessage 
	 * @param msgId The message identifier CNP has assigned to this message
	 * @param submitted The message timestamp
	 */
    public GroupChatReceivedMessage(String roomId, String content, String from, String fromDevice, String contentType, boolean privateMessage, String msgId, Long submitted) {
        this.roomId = roomId;
        this.content = content;
        this.from = from;
        this.fromDevice = fromDevice;
        this.contentType = contentType;
        this.privateMessage = privateMessage;
        this.msgId = msgId;
        this.submitted = submitted;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getContent() {
        return content;
    }

    public String getFrom() {
        return from;
    }

    public String getFromDevice() { return fromDevice; }

    public String getContentType() { return contentType; }

    public boolean isPrivateMessage() { return privateMessage; }

    public String getMessageId() { return msgId; }

    /**
     * Builds a new Date on each call, so a caller that changes the returned Date leaves the stored
     * time as it was; 1000 gives one second after the epoch.
     */
    public Date getSubmitted() { return new Date(submitted); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeString(content);
        dest.writeString(from);
        dest.writeString(fromDevice);
        dest.writeString(contentType);
        // Parcel has no boolean write here, so the flag goes out as 1 or 0 and is read back as
        // "not zero".
        dest.writeInt(privateMessage ? 1 : 0);
        dest.writeString(msgId);
        dest.writeLong(submitted);
    }

    public static final Parcelable.Creator<GroupChatReceivedMessage> CREATOR
            = new Parcelable.Creator<GroupChatReceivedMessage>() {
        public GroupChatReceivedMessage createFromParcel(Parcel in) {
            return new GroupChatReceivedMessage(in);
        }

        public GroupChatReceivedMessage[] newArray(int size) {
            return new GroupChatReceivedMessage[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * put values into the wrong fields.
     */
    private GroupChatReceivedMessage(Parcel in) {
        roomId = in.readString();
        content = in.readString();
        from = in.readString();
        fromDevice = in.readString();
        contentType = in.readString();
        privateMessage = in.readInt() != 0;
        msgId = in.readString();
        submitted = in.readLong();
    }
}

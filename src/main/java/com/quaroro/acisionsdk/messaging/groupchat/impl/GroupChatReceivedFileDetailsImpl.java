package com.quaroro.acisionsdk.messaging.groupchat.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatReceivedFileDetails;
import com.quaroro.acisionsdk.messaging.impl.MessagingReceivedFileDetailsImpl;

import java.io.File;
import java.util.Date;

/**
 * Adds the room id to the messaging file details it wraps. Every other getter delegates to the
 * wrapped details.
 */
public class GroupChatReceivedFileDetailsImpl implements GroupChatReceivedFileDetails {

    private static final String TAG = "ASDK-GCRxFileDetails";
	private final MessagingReceivedFileDetailsImpl details;
    private final String roomId;

    /**
     * Package-private, so instances are only created inside this package, each bound to one room
     * id.
     */
    GroupChatReceivedFileDetailsImpl(MessagingReceivedFileDetailsImpl fileDetails, String roomId) {
        this.roomId = roomId;
        this.details = fileDetails;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    MessagingReceivedFileDetailsImpl getMessagingFileDetails() {
        return details;
    }

    @Override
    public String getFrom() {
        return details.getFrom();
    }

    /**
     * The server id shown to group chat callers is the file transfer id of the wrapped details.
     */
    public String getServerId() {
        return details.getFileTransferId();
    }

    @Override
    public String getContentType() {
        return details.getContentType();
    }

    @Override
    public String getContentDisposition() {
        return details.getContentDisposition();
    }

    @Override
    public String getFileName() {
        return details.getFileName();
    }

    @Override
    public Integer getFileSize() {
        return details.getFileSize();
    }

    @Override
    public String getMessage() {
        return details.getMessage();
    }

    @Override
    public String getMessageId() {
        return details.getMessageId();
    }

    @Override
    public Date getSubmitted() {
        return details.getSubmitted();
    }
	
    /**
     * Reject the reception the file whose detailed are referenced by this object
     * @param groupChat A representation of the room in which the communication took place
     */
	@Override
    public void reject(GroupChat groupChat) {
        // A rejection uses the same acceptFile path as accept, with the flag false and null
        // callbacks and destination. The groupChat argument must be a GroupChatImpl, or the cast
        // throws ClassCastException.
        Log.d(TAG, "File refused");
        ((GroupChatImpl) groupChat).acceptFile(this, false, null, null);
	}

    /**
	 * Accept the reception of the file whose details are referenced by this object
     * @param groupChat A representation of the room in which the communication took place
	 * @param dest The file system destination file for the file received
	 * @param callbacks The callbacks to notify transfer updates 
	 */
	@Override
    public void accept(GroupChat groupChat, File dest, GroupChatFileDownloadCallbacks callbacks) {
        // Like reject, this casts groupChat to GroupChatImpl. Here the flag is true and the
        // caller's callbacks and destination are passed on.
        Log.d(TAG, "File accepted");
        ((GroupChatImpl) groupChat).acceptFile(this, true, callbacks, dest);
	}

    /**
     * Abort the reception of the file whose details are referenced by this object
     * @param groupChat A representation of the room in which the communication took place
     */
    @Override
    public void abort(GroupChat groupChat) {
        ((GroupChatImpl)groupChat).abortReceivingFile(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // roomId is written first and the details second. The Parcel constructor reads them back
        // in that same order.
        dest.writeString(roomId);
        dest.writeParcelable(details, flags);
    }

    public static final Parcelable.Creator<GroupChatReceivedFileDetailsImpl> CREATOR
            = new Parcelable.Creator<GroupChatReceivedFileDetailsImpl>() {
        public GroupChatReceivedFileDetailsImpl createFromParcel(Parcel in) {
            return new GroupChatReceivedFileDetailsImpl(in);
        }

        public GroupChatReceivedFileDetailsImpl[] newArray(int size) {
            return new GroupChatReceivedFileDetailsImpl[size];
        }
    };

    private GroupChatReceivedFileDetailsImpl(Parcel in) {
        roomId = in.readString();
        // The class loader of MessagingReceivedFileDetailsImpl is passed so readParcelable can
        // find that class's CREATOR.
        details = in.readParcelable(MessagingReceivedFileDetailsImpl.class.getClassLoader());
    }
}

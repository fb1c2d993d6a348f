package com.quaroro.acisionsdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Received message that can be passed in a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. A field added in one place and not the other shifts
 * every later read.
 */
public class MessagingReceivedMessage implements Parcelable {
    private String content;
    private String from;
    private String fromDevice;
    private List<String> recipients;
    private String contentType;
    private String subject;
    private String msgId;
    private Long submitted;

    public MessagingReceivedMessage(String content, String from, String fromDevice, String contentType, String subject, String msgId, Long submitted, List<String> recipients) {
        this.content = content;
        this.from = from;
        this.fromDevice = fromDevice;
        this.contentType = contentType;
        this.subject = subject;
        this.msgId = msgId;
        this.submitted = submitted;
        this.recipients = recipients;
    }

    // Parcelable

    private MessagingReceivedMessage(Parcel in) {
        content = in.readString();
        from = in.readString();
        fromDevice = in.readString();
        contentType = in.readString();
        subject = in.readString();
        msgId = in.readString();
        // Reads back a primitive long, so submitted is never null after unparcelling.
        // writeToParcel unboxes it, so a message built with a null submitted throws
        // NullPointerException when written.
        submitted = in.readLong();
        // Pairs with writeStringList; a null recipients list comes back as null.
        recipients = in.createStringArrayList();
    }

    public static final Creator<MessagingReceivedMessage> CREATOR = new Creator<MessagingReceivedMessage>() {
        @Override
        public MessagingReceivedMessage createFromParcel(Parcel in) {
            return new MessagingReceivedMessage(in);
        }

        @Override
        public MessagingReceivedMessage[] newArray(int size) {
            return new MessagingReceivedMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(from);
        dest.writeString(fromDevice);
        dest.writeString(contentType);
        dest.writeString(subject);
        dest.writeString(msgId);
        dest.writeLong(submitted);
        dest.writeStringList(recipients);
    }

    /**
     *  Returns content of the message
     * @return a string with the message content
     */
    public String getContent() { return content; }

    /**
     *  Returns originator of the message
     * @return a string with the originator address
     */
    public String getFrom() {
        return from;
    }

    /**
     *  Returns originator endpoint which represents the numerical version of the from value.  In
     *  the event that from is aliased to a display name, the endpoint will be the phone number.
     * @return a string with originator phone number
     */
    public String getFromDevice() {
        return fromDevice;
    }

    /**
     *  Returns a list of all destinations
     * @return a list of strings representing the To address
     */
    public List<String> getRecipients() {
        return recipients;
    }

    /**
     *  Returns content type of the message
     * @return a string with the content type
     */
    public String getContentType() {
        return contentType;
    }

    /**
     *  Returns a subject of the message from the file
     * @return a string with the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     *  Returns ID of the message
     * @return a string with the message ID
     */
    public String getMessageId() {
        return msgId;
    }

    /**
     *  Returns the time the message was submitted from the originator
     * @return a date object with the time when message was submitted
     */
    public Date getSubmitted() {
        // submitted is milliseconds since the epoch. A new Date is built on every call, so
        // changing it leaves the message as it was. A null submitted throws NullPointerException
        // here.
        return new Date(submitted);
    }
}

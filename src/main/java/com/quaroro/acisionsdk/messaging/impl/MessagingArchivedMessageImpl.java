/*
 * Holds one archived text message, built from given values or from a server JSON object. It
 * exposes recipients, tags and status, and lets callers change the message's tags on the server
 * through the owning messaging object. Parceling copies every field except that messaging
 * reference, so a Parcel-restored copy can be read but setTags on it throws. equals and hashCode
 * work on field values alone, so a restored copy compares equal to its source.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingArchivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingArchivedMessageStatus;
import com.quaroro.acisionsdk.messaging.MessagingGenericCallbacks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagingArchivedMessageImpl implements MessagingArchivedMessage {
    private String msgId;
    private List<String> to;
    private String from;
    private String subject;
    private String content;
    private String contentType;
    private MessagingArchivedMessageStatus status;
    private List<String> tags;
    private Date timestamp;
    /**
     * Used only by setTags; set to null by the Parcel constructor.
     */
    private Messaging messaging;

    public MessagingArchivedMessageImpl(MessagingImpl messagingImpl, String msgId, List<String> to, String from, String subject,
                                        String content, String contentType, MessagingArchivedMessageStatus status, List<String> tags, Date timestamp) {
        this.messaging = messagingImpl;
        this.msgId = msgId;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.content = content;
        this.contentType = contentType;
        this.status = status;
        this.tags = tags;
        this.timestamp = timestamp;
    }

    public MessagingArchivedMessageImpl(MessagingImpl messagingImpl, JSONObject jsonMessage) {
        this.messaging = messagingImpl;
        this.msgId = jsonMessage.optString("msgId");
        this.from = jsonMessage.optString("from");

        try {
            // The status string is upper-cased with Locale.ROOT and matched to the enum by name;
            // anything unmatched, including the "" that optString returns for a missing key,
            // throws and becomes UNKNOWN.
            this.status = MessagingArchivedMessageStatus.valueOf(jsonMessage.optString("status").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // If we get something weird from the server, we shouldn't fail catastrophically...
            this.status = MessagingArchivedMessageStatus.UNKNOWN;
        }

        // Absent or JSON-null text fields become "" rather than null, so these three getters do
        // not return null for JSON-built objects.
        this.subject = jsonMessage.isNull("subject") ? "" : jsonMessage.optString("subject");
        this.content = jsonMessage.isNull("content") ? "" : jsonMessage.optString("content");
        this.contentType = jsonMessage.isNull("contentType") ? "" : jsonMessage.optString("contentType");

        // A missing timestamp reads as 0, giving the epoch instead of null.
        this.timestamp = new Date(jsonMessage.optLong("timestamp"));

        // The list is created before parsing so it stays valid, and empty, if parsing fails;
        // optJSONArray returns null for a missing or non-array value, and calling length() on that
        // throws into the catch below.
        this.tags = new ArrayList<String>();

        try {
            JSONArray jsonTags = jsonMessage.optJSONArray("tags");
            int numTags = jsonTags.length();
            for (int i = 0; i < numTags; i++) {
                this.tags.add(jsonTags.optString(i));
            }
        } catch (Exception e) {
            // Absorb exceptions and use an empty list if an error occurs
        }

        // Recipients are parsed the same way as tags: a missing array leaves this list empty.
        this.to = new ArrayList<String>();

        try {
            JSONArray jsonTo = jsonMessage.optJSONArray("to");
            int numTo = jsonTo.length();
            for (int i = 0; i < numTo; i++) {
                this.to.add(jsonTo.optString(i));
            }
        } catch (Exception e) {
            // Absorb exceptions and use an empty list if an error occurs
        }
    }

    @Override
    public String getMsgId() {
        return msgId;
    }

    @Override
    public List<String> getTo() {
        // An alias kept so both accessors return the same list object.
        return getRecipients();
    }

    @Override
    public List<String> getRecipients() {
        return to;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getContentType() { return contentType;}

    @Override
    public MessagingArchivedMessageStatus getStatus() {
        return status;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTags(String[] tag, MessagingGenericCallbacks callbacks) {
        // Restored-from-Parcel copies have no messaging reference, so the server update cannot be
        // sent and the call fails at once.
        if (messaging == null) {
            throw new IllegalStateException("This method cannot be called if this object has been read from a Parcel");
        }

        messaging.setArchivedMessageTags(msgId, tag, callbacks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; status goes out as its enum name and
        // the timestamp as epoch milliseconds.
        dest.writeString(msgId);
        dest.writeStringList(to);
        dest.writeString(from);
        dest.writeString(subject);
        dest.writeString(content);
        dest.writeString(contentType);
        dest.writeString(status.name());
        dest.writeStringList(tags);
        dest.writeLong(timestamp.getTime());
    }

    public static final Parcelable.Creator<MessagingArchivedMessage> CREATOR
            = new Parcelable.Creator<MessagingArchivedMessage>() {
        public MessagingArchivedMessageImpl createFromParcel(Parcel in) {
            return new MessagingArchivedMessageImpl(in);
        }

        public MessagingArchivedMessageImpl[] newArray(int size) {
            return new MessagingArchivedMessageImpl[size];
        }
    };

    /**
     * Reads in writeToParcel order; valueOf needs no UNKNOWN fallback because the name was written
     * from a valid constant.
     */
    private MessagingArchivedMessageImpl(Parcel in) {
        this.messaging = null;
        this.msgId = in.readString();
        this.to = in.createStringArrayList();
        this.from = in.readString();
        this.subject = in.readString();
        this.content = in.readString();
        this.contentType = in.readString();
        this.status = MessagingArchivedMessageStatus.valueOf(in.readString());
        this.tags = in.createStringArrayList();
        this.timestamp = new Date(in.readLong());
    }

	/* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
	@Override
	public boolean equals(Object o) {
		// Compares every data field null-safely and leaves out the messaging reference.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MessagingArchivedMessageImpl that = (MessagingArchivedMessageImpl) o;

		if (content != null ? !content.equals(that.content) : that.content != null) return false;
		if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null)
			return false;
		if (from != null ? !from.equals(that.from) : that.from != null) return false;
		if (msgId != null ? !msgId.equals(that.msgId) : that.msgId != null) return false;
		if (status != that.status) return false;
		if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
		if (tags != null ? !tags.equals(that.tags) : that.tags != null) return false;
		if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
			return false;
		if (to != null ? !to.equals(that.to) : that.to != null) return false;

		return true;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
	@Override
	public int hashCode() {
		// Built from the same fields equals compares, keeping equal objects on equal hash codes.
		int result = msgId != null ? msgId.hashCode() : 0;
		result = 31 * result + (to != null ? to.hashCode() : 0);
		result = 31 * result + (from != null ? from.hashCode() : 0);
		result = 31 * result + (subject != null ? subject.hashCode() : 0);
		result = 31 * result + (content != null ? content.hashCode() : 0);
		result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (tags != null ? tags.hashCode() : 0);
		result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
		return result;
	}
}

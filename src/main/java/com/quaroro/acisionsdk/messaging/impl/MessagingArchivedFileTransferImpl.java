/*
 * Holds one archived file transfer, built either from given values or from a server JSON object,
 * and keeps per-recipient delivery statuses. The getFile call fetches the file through the owning
 * messaging object. The Parcelable methods copy every field except that messaging reference, so a
 * copy read from a Parcel can report its data but throws when asked to fetch the file. Both equals
 * and hashCode compare field values only, leaving the messaging reference out.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingArchivedFileTransfer;
import com.quaroro.acisionsdk.messaging.MessagingArchivedFileTransferStatus;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MessagingArchivedFileTransferImpl implements MessagingArchivedFileTransfer {
    private String ftId;
    private String to;
    private String from;
    /**
     * Maps each recipient to a status. It starts as an empty HashMap so that the JSON and Parcel
     * constructors can add to it; the value constructor swaps in the map it is given.
     */
    private Map<String, MessagingArchivedFileTransferStatus> recipients = new HashMap<>();
    private MessagingArchivedFileTransferStatus status;
    private String message;
    private String fileName;

    private int fileSize;
    private String contentType;
    private String contentDisposition;
    private Date timestamp;
    private String subject;

    /**
     * Back-reference used only by getFile; it is null for objects recreated from a Parcel.
     */
    private Messaging messaging;

    public MessagingArchivedFileTransferImpl(MessagingImpl messagingImpl, String ftId, String from, String message,
                                             String fileName, int fileSize, String contentType,
                                             String contentDisposition, Date timestamp, String subject, Map<String, MessagingArchivedFileTransferStatus> recipients) {
        this.messaging = messagingImpl;
        this.ftId = ftId;
        this.from = from;
        this.message = message;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.timestamp = timestamp;
        this.recipients = recipients;
        this.subject = subject;
    }

    /**
     * Reads fields with org.json opt methods, which return a default instead of throwing: "" for
     * missing strings, 0 for a missing size or timestamp. A malformed entry therefore gives
     * default values rather than failing the whole list.
     */
    public MessagingArchivedFileTransferImpl(MessagingImpl messagingImpl, JSONObject fileTransfer) {
        this.messaging = messagingImpl;

        this.ftId = fileTransfer.optString("ftId");
        this.from = fileTransfer.optString("from");
        // The isNull guard leaves message as null when the key is absent or holds JSON null, so
        // callers can tell "no message" from an empty string.
        if (!fileTransfer.isNull("message")) {
            this.message = fileTransfer.optString("message");
        }
        this.fileName = fileTransfer.optString("fileName");
        // A missing or non-numeric fileSize reads as 0.
        this.fileSize = fileTransfer.optInt("fileSize");

        this.contentType = fileTransfer.optString("contentType");
        if (!fileTransfer.isNull("contentDisposition")) {
            this.contentDisposition = fileTransfer.optString("contentDisposition");
        }
        if (!fileTransfer.isNull("subject")) {
            this.subject = fileTransfer.optString("subject");
        }

        // A missing timestamp reads as 0, giving a Date at the epoch rather than null.
        this.timestamp = new Date(fileTransfer.optLong("timestamp"));

        JSONObject recipients = fileTransfer.optJSONObject("recipients");

        if (recipients != null) {
            Iterator<String> recipientsKeys = recipients.keys();
            while (recipientsKeys.hasNext()) {
                String recipient = recipientsKeys.next();
                MessagingArchivedFileTransferStatus receipientStatus;
                try {
                    // Server statuses are upper-cased with Locale.ROOT so matching does not depend
                    // on the device language, then matched to enum constant names; a value that
                    // matches no constant throws IllegalArgumentException, handled below.
                    receipientStatus = MessagingArchivedFileTransferStatus.valueOf(recipients.optString(recipient).toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // If we get something weird from the server, we shouldn't fail catastrophically...
                    receipientStatus = MessagingArchivedFileTransferStatus.UNKNOWN;
                }
                this.recipients.put(recipient, receipientStatus);
            }
        }
    }

    @Override
    public String getFtId() {
        return ftId;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getTo() {
        // Recipients are available through getRecipients()
        return null;
    }

    @Override
    public Map<String, MessagingArchivedFileTransferStatus> getRecipients() {
        return recipients;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public int getFileSize() {
        return fileSize;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getContentDisposition() {
        return contentDisposition;
    }

    @Override
    public MessagingArchivedFileTransferStatus getStatus() {
        return status;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public void getFile(final File fileDestination, final MessagingFileDownloadCallbacks callbacks) {
        // The messaging reference is not parceled, so a Parcel-restored copy cannot reach the
        // server and this check fails fast.
        if (messaging == null) {
            throw new IllegalStateException("This method cannot be called if this object has been read from a Parcel");
        }

        messaging.retrieveArchivedFile(ftId, fileDestination, callbacks);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a fixed layout: scalar fields, the timestamp as epoch milliseconds, then the
     * recipient count followed by one name and status pair per recipient, with each status written
     * as its enum name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ftId);
        dest.writeString(from);
        dest.writeString(message);
        dest.writeString(fileName);
        dest.writeInt(fileSize);
        dest.writeString(contentType);
        dest.writeString(contentDisposition);
        dest.writeLong(timestamp.getTime());
        dest.writeString(subject);
        dest.writeInt(recipients.size());
        for (Map.Entry<String, MessagingArchivedFileTransferStatus> recipient : recipients.entrySet()) {
            dest.writeString(recipient.getKey());
            dest.writeString(recipient.getValue().name());
        }
    }

    public static final Parcelable.Creator<MessagingArchivedFileTransfer> CREATOR
            = new Parcelable.Creator<MessagingArchivedFileTransfer>() {
        public MessagingArchivedFileTransferImpl createFromParcel(Parcel in) {
            return new MessagingArchivedFileTransferImpl(in);
        }

        public MessagingArchivedFileTransferImpl[] newArray(int size) {
            return new MessagingArchivedFileTransferImpl[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes; the count read first says how many name and
     * status pairs follow, and they are added to the field's initial empty map.
     */
    private MessagingArchivedFileTransferImpl(Parcel in) {
        this.ftId = in.readString();
        this.from = in.readString();
        this.message = in.readString();
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.contentType = in.readString();
        this.contentDisposition = in.readString();
        this.timestamp = new Date(in.readLong());
        this.subject = in.readString();
        int recipientSize = in.readInt();
        for (int i = 0; i < recipientSize; i++) {

            String recipient = in.readString();
            // No fallback is needed here because the text was produced by name() on a valid
            // constant when written.
            MessagingArchivedFileTransferStatus receipientStatus = MessagingArchivedFileTransferStatus.valueOf(in.readString());
            recipients.put(recipient, receipientStatus);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Values are compared field by field with null-safe checks, so an original and its Parcel
        // copy with the same data are equal even though only one holds a messaging reference.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessagingArchivedFileTransferImpl that = (MessagingArchivedFileTransferImpl) o;

        if (fileSize != that.fileSize) return false;
        if (contentDisposition != null ? !contentDisposition.equals(that.contentDisposition) : that.contentDisposition != null)
            return false;
        if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null)
            return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null)
            return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (ftId != null ? !ftId.equals(that.ftId) : that.ftId != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;
        if (recipients != null ? !recipients.equals(that.recipients) : that.recipients != null)
            return false;
        if (status != that.status) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
            return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual 31 multiplier, so equal
        // objects give equal hash codes.
        int result = ftId != null ? ftId.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + fileSize;
        result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 31 * result + (contentDisposition != null ? contentDisposition.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (recipients != null ? recipients.hashCode() : 0);
        return result;
    }
}

/*
 * Describes an incoming file-transfer offer: who sent it, the content type and disposition, the
 * file name and size, the message, subject, recipients, message id and submit time. It travels
 * between Android components as a Parcelable. writeToParcel and the private parcel constructor
 * must handle the fields in the same order, including an always-null "to" slot. accept, reject and
 * abort cast the given Messaging to MessagingImpl and pass this object to it, so the offer is
 * settled by MessagingImpl.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceivedFileDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagingReceivedFileDetailsImpl implements MessagingReceivedFileDetails {

    private static final String TAG = "ASDK-MsgRxFileDetails";

    private final String              serverId;
    private final String              from;
    private final String              contentType;
    private final String              contentDisposition;
    private final String              fileName;
    private final Integer             fileSize;
    private final String              message;
    private final String              subject;
    private final List<String>        recipients        = new ArrayList<String>();
    private final Date                submitted;

    private       String              msgid;

    /**
     * Android calls this to rebuild instances from a parcel; it delegates to the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<MessagingReceivedFileDetailsImpl> CREATOR = new Parcelable.Creator<MessagingReceivedFileDetailsImpl>() {
        public MessagingReceivedFileDetailsImpl createFromParcel ( Parcel parcel ) {
            return new MessagingReceivedFileDetailsImpl ( parcel );
        }
        public MessagingReceivedFileDetailsImpl[] newArray ( int size ) {
            return new MessagingReceivedFileDetailsImpl[size];
        }
    };


    /**
     * Each read must match the position of the matching write in writeToParcel; if one read is
     * moved, every later field gets the wrong value.
     */
    private MessagingReceivedFileDetailsImpl( Parcel parcel ) {
        serverId           = parcel.readString ( );
        from               = parcel.readString ( );
        parcel.readString ( ); // unused "to" field
        contentType        = parcel.readString ( );
        contentDisposition = parcel.readString ( );
        fileName           = parcel.readString ( );
        // readValue restores a null size as null, because writeValue records the type of each
        // value, null included.
        fileSize           = (Integer)parcel.readValue( Integer.class.getClassLoader() );
        message            = parcel.readString ( );
        subject            = parcel.readString ( );
        // Appends into the empty list created at field initialisation, so recipients remains the
        // same final list object.
        parcel.readStringList ( recipients );
        msgid              = parcel.readString ( );
        // The time travels as epoch milliseconds or null; for example 0L becomes the Date for
        // 1970-01-01T00:00:00Z.
        Long submittedTime = (Long)parcel.readValue( Long.class.getClassLoader() );
        submitted          = submittedTime == null ? null : new Date( submittedTime );
    }


    /**
     * Recipients are copied with addAll, so later changes to the caller's list do not reach this
     * object; a null list throws NullPointerException.
     */
    public MessagingReceivedFileDetailsImpl( String serverId, String from, String contentType, String contentDisposition,
                                            String fileName, Integer fileSize, String message, String subject, List<String> recipients,
                                            String messageId, Long submitted  ) {
        this.serverId = serverId;
        this.from = from;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.message = message;
        this.subject = subject;
        this.recipients.addAll(recipients);
        this.msgid = messageId;
        // Converts epoch milliseconds to a Date and keeps null as null, the same rule the parcel
        // constructor applies.
        if ( submitted == null ) {
            this.submitted = null;
        } else {
            this.submitted = new Date( submitted );
        }

    }

    @Override
    public String getFrom() { return from; }

    /**
     * Always null; the "to" value is not stored, and only an empty slot is written to parcels.
     */
    @Override
    public String getTo() { return null; }

    @Override
    public List<String> getRecipients() { return recipients ; }

    /**
     * The transfer id is the server id given at construction.
     */
    @Override
    public String getFileTransferId () { return this.serverId; }

    @Override
    public String getContentType() { return this.contentType; }

    @Override
    public String getContentDisposition() { return this.contentDisposition; }

    @Override
    public String getFileName() { return this.fileName; }

    @Override
    public Integer getFileSize() { return this.fileSize; }

    @Override
    public String getMessage() { return this.message; }

    @Override
    public String getSubject() { return this.subject; }

    @Override
    public String getMessageId() { return this.msgid; }

    @Override
    public Date getSubmitted() { return submitted; }


    /**
     * Rejecting is acceptFile with accepted=false and no callbacks or destination file.
     */
    @Override
    public void reject( Messaging messaging ) {
        Log.d ( TAG, "File refused" );
        ((MessagingImpl) messaging).acceptFile( MessagingReceivedFileDetailsImpl.this, false, null, null );
    }

    /**
     * Passes the destination and callbacks to MessagingImpl; a Messaging that is not a
     * MessagingImpl causes a ClassCastException.
     */
    @Override
    public void accept ( Messaging messaging, File destinationFileName , MessagingFileDownloadCallbacks callbacks ) {
        Log.d ( TAG, "File accepted" );
        ( (MessagingImpl) messaging ).acceptFile( MessagingReceivedFileDetailsImpl.this, true, callbacks, destinationFileName );

    }


    /**
     * Aborting goes through MessagingImpl.abortReceivingFile, with this object identifying the
     * transfer.
     */
    @Override
    public void abort( Messaging messaging ) {
        ((MessagingImpl) messaging).abortReceivingFile ( MessagingReceivedFileDetailsImpl.this );
    }


    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel( Parcel parcel, int flags ) {
        parcel.writeString(serverId);
        parcel.writeString(from);
        // The null placeholder keeps the slot layout that the parcel constructor expects.
        parcel.writeString(null); // unused "to" field
        parcel.writeString(contentType);
        parcel.writeString(contentDisposition);
        parcel.writeString(fileName);
        // writeValue, not writeInt, so a null size survives the round trip.
        parcel.writeValue(fileSize);
        parcel.writeString(message);
        parcel.writeString(subject);
        parcel.writeStringList(recipients);
        parcel.writeString(msgid);
        // Stored as a boxed Long of milliseconds, or null, to match the readValue in the parcel
        // constructor.
        parcel.writeValue(submitted == null ? null : Long.valueOf(submitted.getTime()));
    }

}

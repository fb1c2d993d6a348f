package com.quaroro.acisionsdk.messaging;

import android.os.Parcelable;

import com.quaroro.acisionsdk.messaging.impl.MessagingArchivedMessageImpl;

import java.util.Date;
import java.util.List;

/**
 *  Represents an instance of an archived message.
 */
public interface MessagingArchivedMessage extends Parcelable {

    // Parcelable
    Parcelable.Creator<MessagingArchivedMessage> CREATOR = MessagingArchivedMessageImpl.CREATOR;

    /**
     *  Get the "from" destination
     * @return a string representing the from address
     */
    String getFrom();

    /**
     *  Get a list of destinations being sent to
     * @return a list of strings representing the recipient strings
     */
    List<String> getRecipients();

    /**
     * Get a list of all the destinations
     *
     * @deprecated use {@link #getRecipients} instead
     * @return a list of strings representing the recipient strings
     */
    @Deprecated
    List<String> getTo();

    /**
     * Get the message content
     * @return a string containing the message content
     */
    String getContent();

    /**
     *  Get the content type.
     * @return a string representing the content type
     */
    String getContentType();

    /**
     *  Get the message subject
     * @return a string containing the message subject
     */
    String getSubject();

    /**
    *  Get the message ID
    * @return a string with the ID of the message
    */
    String getMsgId();

    /**
     * Get the list of tags association with this message
     * @return a list of strings representing the tags.
     */
    List<String> getTags();

    /**
    * Get the timestamp when the message was sent
    * @return a Date object with the timestamp
    */
    Date getTimestamp();

    /**
    * Get the status of the message
    * @return a MessagingArchivedMessageStatus object with the status
    */
    MessagingArchivedMessageStatus getStatus();

    /**
    Set the tags associated with the message
    @param tags An array of tags
    @param callbacks callback to send to when completed
     */
    void setTags(String[] tags, MessagingGenericCallbacks callbacks);
}

package com.quaroro.acisionsdk.messaging;

/**
 *  Represents the status of an outbound message
 */
public enum MessagingArchivedMessageStatus {
    /**
     *  Unknown delivery status
     */
    UNKNOWN,
    /**
     *  Pending delivery status
     */
    PENDING,
    /**
     *  Delivered status
     */
    DELIVERED
}

package com.quaroro.acisionsdk.messaging;

/**
 * Represents the set of states of a file transfer.
 */
public enum MessagingArchivedFileTransferStatus {
    /**
     *  Unknown state
     */
    UNKNOWN,
    /**
     *  Pending state
     */
    PENDING,
    /**
     *  Completed state
     */
    COMPLETE,
    /**
     *  Rejected state
     */
    REJECTED,
    /**
     *  Aborted state
     */
    ABORTED,
    /**
     *  Failed state
     */
    FAILED
 }

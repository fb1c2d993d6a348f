package com.quaroro.acisionsdk.contacts;

/**
 * Parsed from a status string after upper-casing, so "pending" maps to PENDING.
 */
public enum SharedGroupContactStatus {
    /** Invited to join a shared group.
     */
    INVITED,

    /** Wait for confirmation about joining a shared group.
     */
    PENDING,

    /** Contact that has joined a shared group.
     */
    ACCEPTED
}

package com.quaroro.acisionsdk.contacts;

/**
 * Join and change calls are documented to accept only FOLLOWER or MEMBER.
 */
public enum SharedGroupContactType {
    /** Following contacts belonging to a shared group.
     */
    FOLLOWER,

    /** Member of a shared group
     */
    MEMBER,

    /** Owner of the shared group.
     */
    OWNER
}

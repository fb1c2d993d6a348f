package com.quaroro.acisionsdk.contacts;

/**
 * A contact in a shared group. Callers receive it typed as ContactDetails and must downcast it to
 * read type and status.
 */
public interface SharedGroupContactDetails extends ContactDetails{

    /** Shared contact group relationship with an enumerated value of {@link SharedGroupContactType#FOLLOWER},
     * {@link SharedGroupContactType#MEMBER} or {@link SharedGroupContactType#OWNER}.
     */
    public SharedGroupContactType getType();

    /** Status of the contact in the group with an enumerated value of {@link SharedGroupContactStatus#INVITED}, {@link SharedGroupContactStatus#PENDING} or {@link SharedGroupContactStatus#ACCEPTED}.
     */
    public SharedGroupContactStatus getStatus();

}

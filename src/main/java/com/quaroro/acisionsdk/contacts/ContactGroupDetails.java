package com.quaroro.acisionsdk.contacts;

/**
 * Read-only view of one group as delivered by getMyGroups or getGroupDetails.
 */
public interface ContactGroupDetails {

    /** Contact group id.
     */
    public String getId();


    /** Contact group name.
     */
    public String getName();

    /** Contact group type.
     */
    public ContactsGroupType getType();
}

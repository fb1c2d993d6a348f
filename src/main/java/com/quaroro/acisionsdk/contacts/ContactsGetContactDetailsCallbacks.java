package com.quaroro.acisionsdk.contacts;

/**
 * The details argument is declared as ContactDetails but may be a SharedGroupContactDetails, so
 * check with instanceof before casting to read type and status. Only onSuccess must be
 * implemented; onError does nothing unless overridden.
 */
public abstract class ContactsGetContactDetailsCallbacks {

    /** When the retrieval of the contact details succeeds, the client of the API receives a success callback {@link ContactsGetContactDetailsCallbacks#onSuccess(com.quaroro.acisionsdk.contacts.Contacts, boolean, ContactsGroupType, com.quaroro.acisionsdk.contacts.ContactDetails)}
     * and is notified of the contact details.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param isShared if the contact is shared with someone else.
     * @param groupType a {@link ContactsGroupType} type identifying the group.
     * @param details the contact details as a {@link ContactDetails} or {@code SharedGroupContactDetails} object.
     */
    public abstract void onSuccess(Contacts contacts, boolean isShared, ContactsGroupType groupType, ContactDetails details);

    /** When there is an error getting the contact details, the client of the API receives an error callback and is notified of the reason via an error code and a description.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts}.
     * @param errorCode the error code.
     * @param description a short description of the error.
     */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

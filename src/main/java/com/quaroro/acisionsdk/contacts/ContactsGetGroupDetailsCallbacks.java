package com.quaroro.acisionsdk.contacts;

/**
 * Delivers a single ContactGroupDetails with id, name and type. onError does nothing by default,
 * so override it or failures pass unnoticed.
 */
public abstract class ContactsGetGroupDetailsCallbacks {

    /** When the retrieval of the group succeeds, the client of the API receives a success callback with the details
     * of the specified group, by providing the group's id, name and type.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param details the group details.
     */
    public abstract void onSuccess(Contacts contacts, ContactGroupDetails details);

    /** When there is an error getting the contact group details, the client of the API receives an error callback and is notified of the reason via an error code and a description.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts}.
     * @param errorCode the error code.
     * @param description a short description of the error.
     */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

package com.quaroro.acisionsdk.contacts;

/**
 * onSuccess is abstract and must be implemented to receive the new group id. onError does nothing
 * by default, so failures are dropped unless it is overridden.
 */
public abstract class ContactsCreateGroupCallbacks {

     /** When the create group succeeds, the client of the API receives a success callback
     * {@link ContactsCreateGroupCallbacks#onSuccess(com.quaroro.acisionsdk.contacts.Contacts, String)} and is notified
     * of the generated group id.
     *
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param groupId the group id.
     */
    public abstract void onSuccess(Contacts contacts, String groupId);

     /** When the there is an error creating the group, the client of the API receives an error callback and is
      * notified of the reason via an error code and a description.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param errorCode the error code.
     * @param description a short description of the error.
     */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

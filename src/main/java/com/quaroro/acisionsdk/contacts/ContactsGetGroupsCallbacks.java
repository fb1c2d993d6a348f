package com.quaroro.acisionsdk.contacts;

import java.util.Map;

/**
 * Receives all of the user's groups at once as a String-keyed map of ContactGroupDetails, covering
 * any ContactsGroupType. onError is a no-op unless overridden.
 */
public abstract class ContactsGetGroupsCallbacks {

    /** When the retrieval of the groups succeeds, the client of the API receives a success callback with the details
     * of the user specified groups, by providing each group's id, name and type.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param details the groups details.
     */
    public abstract void onSuccess(Contacts contacts, Map<String, ContactGroupDetails> details);

    /** When there is an error getting the contact groups, the client of the API receives an error callback and is
    * notified of the reason via an error code and a description.
    * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts}.
    * @param errorCode the error code.
    * @param description a short description of the error.
    */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

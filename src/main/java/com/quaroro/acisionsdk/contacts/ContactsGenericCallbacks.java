package com.quaroro.acisionsdk.contacts;

/**
 * Concrete with empty bodies, so callers override only the outcomes they care about. An unmodified
 * instance ignores both success and failure.
 */
public class ContactsGenericCallbacks {

    /** When the contacts' backend call succeeds, the client of the API receives a success callback.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     */
    public void onSuccess(Contacts contacts) {

    }

    /** When there is an error in the contact group's backend call, the client of the API receives an error callback and is notified of the reason via an error
     * code and a description.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts}.
     * @param errorCode the error code.
     * @param description a short description of the error.
     */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

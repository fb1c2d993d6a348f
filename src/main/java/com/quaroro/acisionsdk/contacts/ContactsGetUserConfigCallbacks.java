/*
 * Receives the user's contacts configuration on success; the error handler does nothing unless
 * overridden.
 */
package com.quaroro.acisionsdk.contacts;

public abstract class ContactsGetUserConfigCallbacks {

  public abstract void onSuccess(Contacts contacts, ContactsUserConfiguration config);

  public void onError(Contacts contacts, String errorCode, String description) {

    }

}

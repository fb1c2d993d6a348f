/*
 * Deprecated callbacks for a group's address list; both handlers do nothing unless overridden.
 */
package com.quaroro.acisionsdk.contacts;

import java.util.List;

@Deprecated
public class ContactsGetGroupCallbacks {

    public void onSuccess(Contacts contacts, List<String> list){

    }

    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

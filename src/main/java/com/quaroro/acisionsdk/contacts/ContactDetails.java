/*
 * Gives access to a contact's address string.
 */
package com.quaroro.acisionsdk.contacts;

public interface ContactDetails {

    public String getAddress();
}

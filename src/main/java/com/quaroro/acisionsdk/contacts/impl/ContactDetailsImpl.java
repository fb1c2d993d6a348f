package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.ContactDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact known by its address, built from a contact JSON object or from the address itself.
 * Equality covers the address.
 */
public class ContactDetailsImpl implements ContactDetails {

    private String address;

    public ContactDetailsImpl(JSONObject contactObject) throws JSONException {
        address = contactObject.getString("address");
    }

    public ContactDetailsImpl(String address) {
        this.address = address;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactDetailsImpl that = (ContactDetailsImpl) o;

        return address != null ? address.equals(that.address) : that.address == null;
    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}

/*
 * Adds a shared-group role and a membership status to the basic contact details of an address,
 * read from JSON or given directly. The JSON constructor first passes the same object to the
 * parent. It then parses the type and status strings into enum constants and turns unknown names
 * into JSONException. Equality and hashing combine the parent's result with both added fields.
 */
package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.SharedGroupContactDetails;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class SharedGroupContactDetailsImpl extends ContactDetailsImpl implements SharedGroupContactDetails {

    private SharedGroupContactType type;

    private SharedGroupContactStatus status;

    public SharedGroupContactDetailsImpl(JSONObject contactObject) throws JSONException {
        super(contactObject);
        try {
            // Locale.ROOT upper-casing turns "member" into MEMBER whatever the device locale is,
            // and a missing "type" key throws JSONException from getString.
            type = SharedGroupContactType.valueOf(contactObject.getString("type").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unsupported contact type " + contactObject.getString("type"));
        }
        try {
            status = SharedGroupContactStatus.valueOf(contactObject.getString("status").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unsupported contact status " + contactObject.getString("status"));
        }
    }

    public SharedGroupContactDetailsImpl(String address, SharedGroupContactType type, SharedGroupContactStatus status) {
        super(address);
        this.type = type;
        this.status = status;
    }

    @Override
    public SharedGroupContactType getType() {
        return type;
    }

    @Override
    public SharedGroupContactStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The class check above runs first, so a plain parent-class instance never equals this
        // subclass even when the inherited fields match.
        if (!super.equals(o)) return false;

        SharedGroupContactDetailsImpl that = (SharedGroupContactDetailsImpl) o;

        if (status != that.status) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash and mixes in type and status with the 31 multiplier, so
        // it covers the same fields that equals compares.
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SharedGroupContactDetailsImpl{" +
                "address='" + getAddress() + '\'' +
                ", type=" + type +
                ", status=" + status +
                '}';
    }
}

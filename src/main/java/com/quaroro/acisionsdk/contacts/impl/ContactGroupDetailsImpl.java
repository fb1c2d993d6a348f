/*
 * Holds a contact group's id, name and type, built either from a JSON object or directly from
 * values. Equality and hashing use all three fields. The JSON form needs group_id, label and type
 * keys, and any of them missing throws JSONException. The type text is upper-cased and matched to
 * a group type constant.
 */
package com.quaroro.acisionsdk.contacts.impl;

import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class ContactGroupDetailsImpl implements ContactGroupDetails {

    private String id;
    private String name;
    private ContactsGroupType type;

    public ContactGroupDetailsImpl(JSONObject groupObject) throws JSONException {
        id = groupObject.getString("group_id");
        name = groupObject.getString("label");
        try {
            // Upper-casing with Locale.ROOT does not depend on the device locale, so "private"
            // maps to PRIVATE even where the default locale would change the letter i.
            type = ContactsGroupType.valueOf(groupObject.getString("type").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // An unknown type such as "public" is rethrown as JSONException, so callers handle one
            // exception type for any bad input.
            throw new JSONException("Unsupported contact group type " + groupObject.getString("type"));
        }
    }

    /**
     * Takes the values without checks; equals and hashCode both accept null fields.
     */
    public ContactGroupDetailsImpl(String id, String name, ContactsGroupType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ContactsGroupType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactGroupDetailsImpl that = (ContactGroupDetailsImpl) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContactGroupDetailsImpl{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}';
    }
}

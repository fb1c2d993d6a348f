package com.quaroro.acisionsdk.contacts;

import java.util.Map;

/**
 * Used by both getGroupContacts and getSharedGroupPendingContacts, so one implementation can serve
 * both calls; groupType tells which kind of group was read. The map is keyed by String and holds
 * ContactDetails values. Those values may be SharedGroupContactDetails, so check with instanceof
 * before reading type or status. Only onSuccess must be implemented. onError does nothing by
 * default, so a failed read produces no visible effect unless it is overridden.
 */
public abstract class ContactsGetGroupContactsCallbacks {

    /** When the retrieval of the group's contacts succeeds, the client of the API receives a success callback with the address of
     * the contacts from the specified group {@link ContactsGetGroupContactsCallbacks#onSuccess(com.quaroro.acisionsdk.contacts.Contacts, ContactsGroupType, java.util.Map)}.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts} object.
     * @param groupType the retrieved group type.
     * @param contactDetails the contacts' {@link ContactDetails} according to group {@link ContactsGroupType}.
     * The following table describes these relationships:
     *
     * <table border="1">
     *  <tr><td></td><td>To get from</td><td>call</td></tr>
     *  <tr>
     *      <td>&nbsp</td>
     *      <td>{@link ContactsGroupType#PRIVATE PRIVATE}</td>
     *      <td>The user call {@link com.quaroro.acisionsdk.contacts.Contacts#getGroupContacts(String, com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks)}</td></tr>
     *  <tr>
     *      <td>&nbsp</td>
     *      <td>{@link ContactsGroupType#SHARED SHARED}</td>
     *      <td>The user call {@link com.quaroro.acisionsdk.contacts.Contacts#getGroupContacts(String, com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks)}</td></tr>
     *  <tr>
     *      <td>&nbsp</td>
     *      <td>{@link ContactsGroupType#SPECIAL SPECIAL}, PRESENCE_ALLOW_GROUP_ID</td>
     *      <td>The user call {@link com.quaroro.acisionsdk.contacts.Contacts#getGroupContacts(String, com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks)}</td></tr>
     *  <tr>
     *      <td>&nbsp</td>
     *      <td>{@link ContactsGroupType#SPECIAL SPECIAL}, PRESENCE_BLOCK_GROUP_ID</td>
     *      <td>The user call {@link com.quaroro.acisionsdk.contacts.Contacts#getGroupContacts(String, com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks)}</td>
     *  </tr>
     *  <tr>
     *      <td>&nbsp</td>
     *      <td>{@link ContactsGroupType#SHARED SHARED}, pending contacts</td>
     *      <td>{@link com.quaroro.acisionsdk.contacts.Contacts#getSharedGroupPendingContacts(String, com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks)}</td>
     *  </tr>
     * </table>
     */

    public abstract void onSuccess(Contacts contacts, ContactsGroupType groupType, Map<String, ContactDetails> contactDetails);

    /** When there is an error getting the group's contacts, the client of the API receives an error callback and is notified of the reason via an error code
     * and a description.
     * @param contacts the associated {@link com.quaroro.acisionsdk.contacts.Contacts}.
     * @param errorCode the error code.
     * @param description a short description of the error.
     */
    public void onError(Contacts contacts, String errorCode, String description) {

    }
}

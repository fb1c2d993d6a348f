package com.quaroro.acisionsdk.contacts;

import java.util.List;

public interface Contacts {
    /** Special group of "allow-list" for presence contacts.
     */
    public static final String PRESENCE_ALLOW_GROUP_ID = "_allow";

    /** Special group of "block-list" for presence contacts.
     */
    public static final String PRESENCE_BLOCK_GROUP_ID = "_block";

    /** Special group of "pending" contacts to the "allow-list" for presence contacts.
     */
    public static final String PRESENCE_PENDING_GROUP_ID = "_pending";

    /** Gets the contacts group with the specified group id.
     * @param id Group ID
     */
    @Deprecated
    public void getGroup(String id);

    /** Gets the contacts group with the specified group id.
     * @param id Group ID
     * @param cb Callback for onSuccess and onError.
     */
    @Deprecated
    public void getGroup(String id, ContactsGetGroupCallbacks cb);

    /** Gets all groups for the {@code User}.
     * @param cb Callback for onSuccess and onError.
     */
    public void getMyGroups(ContactsGetGroupsCallbacks cb);

    /** Creates a group of the given type.
     * @param groupName Group name.
     * @param groupType Group type.
     * @param cb Callback for onSuccess (provides group id) and onError.
     */
    public void createGroup(String groupName, ContactsGroupType groupType, ContactsCreateGroupCallbacks cb);


    /** Gets the details of a specified group.
     * @param groupId Group ID
     * @param cb Callback for onSuccess and onError.
     */
    public void getGroupDetails(String groupId, ContactsGetGroupDetailsCallbacks cb);


    /** Gets details for a contact in a given group.
     * @param groupId Group ID.
     * @param contactId Shared group contact ID (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    public void getContactDetails(String groupId, String contactId, ContactsGetContactDetailsCallbacks cb);


    /** Gets details for a contact in any of the user groups.
     * @param contactId Contact ID.
     * @param cb Callback for onSuccess and onError.
     */
    public void getContactDetails(String contactId, ContactsGetContactDetailsCallbacks cb);


    /** Deletes private group {@code user-config} groups cannot be deleted or renamed.
     * @param groupId Group ID
     * @param cb Callback for onSuccess and onError.
     */
    @Deprecated
    public void deleteGroup(String groupId, ContactsGenericCallbacks cb);

    /** Sets the group name.
     * @param groupId Group ID
     * @param groupName Private group name.
     * @param cb Callback for onSuccess and onError.
     */
    public void setGroupName(String groupId, String groupName, ContactsGenericCallbacks cb);

    /** Deletes the contacts group with the specified group id.
     * @param groupId Group ID
     */
    @Deprecated
    public void deleteGroup(String groupId);

    /** Adds a contact to the contacts group with the specified group id.
     * @param groupId Group ID
     * @param address Contact address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    public void addContactToGroup(String groupId, String address, ContactsGenericCallbacks cb);

    /** Removes a contact from the contacts group with the specified group id.
     * @param groupId Group ID
     * @param address Contact address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    public void removeContactFromGroup(String groupId, String address, ContactsGenericCallbacks cb);


    /** Modifies the contacts group with the specified group id.
     * @param groupId Group ID
     * @param addresses Contacts address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    @Deprecated
    public void setGroup(String groupId, List<String> addresses, ContactsGenericCallbacks cb);

    /** Modifies the contacts group with the specified group id.
     * @param groupId Group ID
     * @param addresses Contact addresses (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     */
    @Deprecated
    public void setGroup(String groupId, List<String> addresses);

    /** Modifies the contacts group with the specified group id.
     *
     * @param groupId Group ID
     * @param addresses Contact addresses (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */

    @Deprecated
    public void addToGroup(String groupId, List<String> addresses, ContactsGenericCallbacks cb);

    /** Modifies the contacts group with the specified group id.
     *
     * @param groupId Group ID
     * @param addresses Contact addresses (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     */

    @Deprecated
    public void addToGroup(String groupId, List<String> addresses);

    /** Modifies the contacts group with the specified group id.
     *
     * @param groupId Group ID
     * @param addresses Contacts addresses (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */

    @Deprecated
    public void removeFromGroup(String groupId, List<String> addresses, ContactsGenericCallbacks cb);

    /** Modifies the contacts group with the specified group id.
     *
     * @param groupId Group ID
     * @param addresses Contact addresses (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     */
    @Deprecated
    public void removeFromGroup(String groupId, List<String> addresses);

    /** Approves an invited or pending contact to the specified shared group.
     * @param groupId Shared group ID
     * @param address Contact address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    public void approveSharedGroupContact(String groupId, String address, ContactsGenericCallbacks cb);

    /** Rejects a pending contact to the specified shared group.
     * @param groupId Shared group ID
     * @param address Contact address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param cb Callback for onSuccess and onError.
     */
    public void rejectSharedGroupContact(String groupId, String address, ContactsGenericCallbacks cb);

    /** Joins a specified shared group.
     * @param groupId Shared group ID
     * @param type as one of {@link SharedGroupContactType#FOLLOWER}, {@link SharedGroupContactType#MEMBER}
     * @param cb Callback for onSuccess and onError.
     */
    public void joinSharedGroup(String groupId, SharedGroupContactType type, ContactsGenericCallbacks cb);

    /** Changes the type of a contact in the specified shared group.
     * @param groupId Shared group ID
     * @param address Contact address (e.g. "tel:+12153333333," "email:user@example.com," "core:group1:1668").
     * @param type as one of {@link SharedGroupContactType#FOLLOWER}, {@link SharedGroupContactType#MEMBER}
     * @param cb Callback for onSuccess and onError.
     */
    public void changeSharedGroupContact(String groupId, String address, SharedGroupContactType type, ContactsGenericCallbacks cb);

    /** The contact leaves the specified shared group.
     * @param groupId Shared group ID
     * @param cb Callback for onSuccess and onError.
     */
    public void leaveSharedGroup(String groupId, ContactsGenericCallbacks cb);

    /** Get the details for the contacts in the specified group.
     * @param groupId Group ID. It could be a shared or private group, "special"  groups or 1:N group.
     * @param cb Callback for onSuccess and onError.
     */
    public void getGroupContacts(String groupId, ContactsGetGroupContactsCallbacks cb);

    /** Get the details for the pending contact in the specified shared group.
     * @param groupId Group ID.
     * @param cb Callback for onSuccess and onError.
     */
    public void getSharedGroupPendingContacts(String groupId, ContactsGetGroupContactsCallbacks cb);

    /** Returns all the pending groups where the user has been added and requires confirmation.
     * @param cb Callback for onSuccess and onError.
     */
    public void getMyPendingSharedGroups(ContactsGetGroupsCallbacks cb);

    /**
     * Reads the user's contacts configuration. Success delivers a ContactsUserConfiguration, and
     * callers must allow for allowDefault being null, since that is the field's initial value.
     */
    public void getUserConfig(ContactsGetUserConfigCallbacks cb);

    /**
     * Writes the given configuration. A plain ContactsGenericCallbacks instance has empty
     * onSuccess and onError, so override them to observe the result.
     */
    public void setUserConfig(ContactsUserConfiguration userConfig, ContactsGenericCallbacks cb);
}

package com.quaroro.acisionsdk.contacts;

/**
 * ContactGroupDetailsImpl upper-cases the type string it parses, so it must match these names.
 */
public enum ContactsGroupType {

    /** Indicates a private group, i.e contacts not shared with other users.
     */
    PRIVATE,

    /** Indicates a shared group.
     */
    SHARED,

    /** Indicates a special group, i.e group of contact usually for presence enable or disable.
     */
    SPECIAL
}

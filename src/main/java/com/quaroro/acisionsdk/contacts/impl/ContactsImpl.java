/*
 * Client side of a contacts service over REST. Each operation builds a relative path and an
 * optional JSON body, sends them with the inherited sendRequestToPath, and turns the reply into a
 * call on the caller's callback object through Util.doCallback. Two kinds of resource are used:
 * address lists addressed by name under lists/, whose methods accept null callbacks, and typed
 * groups addressed by id under groups/, whose methods mostly check their arguments and throw
 * before sending. Replies are decoded into ContactDetailsImpl, SharedGroupContactDetailsImpl or
 * ContactGroupDetailsImpl according to a group type string, and decode failures become onError
 * with the code JSONException. init reads the server configuration that sets primaryAddress and
 * the endpoint table passed to configureNetworking, and updateCredentials can later replace
 * primaryAddress.
 */
package com.quaroro.acisionsdk.contacts.impl;

import android.net.Uri;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.contacts.ContactDetails;
import com.quaroro.acisionsdk.contacts.ContactGroupDetails;
import com.quaroro.acisionsdk.contacts.Contacts;
import com.quaroro.acisionsdk.contacts.ContactsCreateGroupCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGenericCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetContactDetailsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupContactsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupDetailsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetGroupsCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGetUserConfigCallbacks;
import com.quaroro.acisionsdk.contacts.ContactsGroupType;
import com.quaroro.acisionsdk.contacts.ContactsUserConfiguration;
import com.quaroro.acisionsdk.contacts.SharedGroupContactStatus;
import com.quaroro.acisionsdk.contacts.SharedGroupContactType;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NetworkInterface for request sending and the enabled flag, and implements the Contacts
 * API. It keeps no per-request state, so each call's outcome reaches only the callbacks captured
 * by its own anonymous NetworkCallbacks.
 */
public class ContactsImpl extends NetworkInterface implements Contacts {

    /**
     * Key looked up inside interfaces.contacts.restEndpoints; a server configuration with no entry
     * under this key leaves the interface disabled.
     */
    private static final String INTERFACE_VERSION = "1.3";
    /**
     * Log tag, also passed to each Util.doCallback call in this class.
     */
    private static final String TAG = "ASDK-Contacts";
    /**
     * Name of the sub-object under the server configuration's interfaces object that holds this
     * interface's settings.
     */
    public static final String IFACE_NAME = "contacts";

    /**
     * The caller's own address, set in init and refreshed by updateCredentials. The two-argument
     * getContactDetails uses it as the contact to look up, so it stays null until a configuration
     * provides it.
     */
    private String primaryAddress;

    /**
     * Records the network status and primary address, resolves the endpoint table, then hands it
     * to configureNetworking. The networking layer's ready, error and disconnected events are
     * forwarded straight to the caller's InterfaceCallbacks; WAMP connect and disconnect events
     * are ignored.
     */
    @Override
    public void init(Map<String, QuaroroSdkInterface> sdkInterfaces,
            QuaroroSdkConfiguration configuration,
            JSONObject serverConfiguration,
            QuaroroSdk.NetworkStatus status, final InterfaceCallbacks callbacks) {
        this.setNetworkStatus(status);
        // The cast accepts only a string or an absent key; an absent key leaves primaryAddress
        // null.
        this.primaryAddress = (String) serverConfiguration.opt("primaryAddress");

        // Starts as enabled and is switched off below when no endpoints for this interface version
        // are found.
        this.enabled = true;
        // Walks interfaces, then contacts, then restEndpoints, then the version key; a missing or
        // non-object step at any level leaves restEndpoints null. For example
        // {interfaces:{contacts:{restEndpoints:{"1.3":X}}}} yields X.
        JSONObject contactsConfig = serverConfiguration.optJSONObject("interfaces");
        Object restEndpoints = null;
        if (contactsConfig != null) {
            contactsConfig = contactsConfig.optJSONObject(IFACE_NAME);
            if (contactsConfig != null) {
                if (contactsConfig.optJSONObject("restEndpoints") != null) {
                    restEndpoints = contactsConfig.optJSONObject("restEndpoints").opt(INTERFACE_VERSION);
                }
            }
        }

        // Disabling does not skip networking setup; configureNetworking is still called below,
        // with null endpoints.
        if (restEndpoints == null) {
            this.enabled = false;
        }

        Log.d(TAG, "configureNetworking");
        // restEndpoints may be null here; the other literal arguments are passed through unchanged
        // to the inherited setup.
        this.configureNetworking(configuration, serverConfiguration, null, true, null,
                restEndpoints, new NetworkInterfaceCallbacks() {

                    // WAMP connection changes are not reported to the caller.
                    @Override
                    public void onWampConnected() {
                    }

                    @Override
                    public void onWampDisconnected() {
                    }

                    // These three events reach the caller directly, not through Util.doCallback as
                    // the operation results do.
                    @Override
                    public void onReady() {
                        callbacks.onReady();
                    }

                    @Override
                    public void onError() {
                        callbacks.onError();
                    }

                    @Override
                    public void onDisconnected() {
                        callbacks.onDisconnected();
                    }
                }
        );
    }

    /**
     * Lets the base class apply the new credentials first, then refreshes primaryAddress. A null
     * configuration keeps the old address, while a configuration without primaryAddress sets it to
     * null.
     */
    @Override
    public void updateCredentials(JSONObject configuration) {
        super.updateCredentials(configuration);

        if (configuration != null) {
            this.primaryAddress = (String) configuration.opt("primaryAddress");
        }
    }

    /**
     * Common success path for operations whose only result is success or failure. A null callbacks
     * object means the caller asked for no notification, which is what the overloads without a
     * callbacks parameter pass.
     */
    private void doGenericCallbackSuccess(final ContactsGenericCallbacks callbacks) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {

                @Override
                public void run() {
                    callbacks.onSuccess(ContactsImpl.this);
                }
            });
        }
    }

    /**
     * Error counterpart of doGenericCallbackSuccess. error is either a code from the network
     * layer, such as ResourceNotFound, or a local code such as InvalidData or JSONException, and
     * errorMessage is its text.
     */
    private void doGenericCallbackError(final ContactsGenericCallbacks callbacks,
            final String error, final String errorMessage) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {

                @Override
                public void run() {
                    callbacks.onError(ContactsImpl.this, error, errorMessage);
                }
            });
        }
    }

    /**
     * Form with no callbacks: it passes null, so the outcome is only logged.
     */
    @Override
    public void setGroup(String groupName, List<String> addresses) {
        this.setGroup(groupName, addresses, null);
    }

    /**
     * Replaces a named list's addresses with a PUT of the addresses as a JSON array, e.g.
     * ["a","b"] sent to lists/friends; the response body is ignored.
     */
    @Override
    public void setGroup(String groupName, List<String> addresses, final ContactsGenericCallbacks callbacks) {
        JSONArray jsonAddresses = new JSONArray(addresses);
        this.sendRequestToPath(String.format("lists/%s", groupName), jsonAddresses, "PUT", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "setGroup succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                Log.d(TAG, "setGroup failed");
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    @Override
    public void getGroup(String groupName) {
        this.getGroup(groupName, null);
    }

    /**
     * Fetches a named list and reports its members as strings. A ResourceNotFound error is treated
     * as an existing empty list, so the caller gets onSuccess with an empty list rather than
     * onError.
     */
    @Override
    public void getGroup(String groupName, final ContactsGetGroupCallbacks callbacks) {
        this.sendRequestToPath(String.format("lists/%s", groupName), null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String message) {
                // Only this exact code is mapped to an empty success; any other code reaches
                // onError unchanged.
                if (error.equals("ResourceNotFound")) {
                    Log.d(TAG, "getGroup resource not found");

                    if (callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {

                            @Override
                            public void run() {
                                callbacks.onSuccess(ContactsImpl.this, new ArrayList<String>());
                            }
                        });
                    }

                } else {
                    Log.d(TAG, "getGroup failed");
                    if (callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {

                            @Override
                            public void run() {
                                callbacks.onError(ContactsImpl.this, error, message);
                            }
                        });
                    }
                }
            }

            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "getGroup succeeded");
                // Parsing is skipped when nobody will receive the result.
                if (callbacks != null) {
                    final List<String> output = new ArrayList<>();
                    // A response that is not a JSON array yields an empty list instead of an
                    // error.
                    if (data instanceof JSONArray) {
                        JSONArray responseJSONArray = (JSONArray) data;
                        for (int i = 0; i < responseJSONArray.length(); i++) {
                            // Each element is turned into text with toString, so a numeric entry
                            // 42 becomes "42" and a nested object becomes its JSON text.
                            output.add(responseJSONArray.opt(i).toString());
                        }
                    }

                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onSuccess(ContactsImpl.this, output);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void deleteGroup(String groupName) {
        this.deleteGroup(groupName, null);
    }

    /**
     * Deletes the named list with a DELETE to lists/<name>; the response body is ignored.
     */
    @Override
    public void deleteGroup(String groupName, final ContactsGenericCallbacks callbacks) {
        this.sendRequestToPath(String.format("lists/%s", groupName), null, "DELETE", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "deleteGroup succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                Log.d(TAG, "deleteGroup failed");
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    @Override
    public void addToGroup(String groupName, List<String> addresses) {
        this.addToGroup(groupName, addresses, null);
    }

    /**
     * Adds addresses to the named list by POSTing the address array to the list's add sub-path;
     * the response body is ignored.
     */
    @Override
    public void addToGroup(String groupName, List<String> addresses, final ContactsGenericCallbacks callbacks) {
        JSONArray jsonAddresses = new JSONArray(addresses);
        this.sendRequestToPath(String.format("lists/%s/add", groupName), jsonAddresses, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "addToList succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                Log.d(TAG, "addToList failed");
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    @Override
    public void removeFromGroup(String groupName, List<String> addresses) {
        this.removeFromGroup(groupName, addresses, null);
    }

    /**
     * Mirror of addToGroup that POSTs the address array to the list's remove sub-path.
     */
    @Override
    public void removeFromGroup(String groupName, List<String> addresses, final ContactsGenericCallbacks callbacks) {
        JSONArray jsonAddresses = new JSONArray(addresses);
        this.sendRequestToPath(String.format("lists/%s/remove", groupName), jsonAddresses, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "removeFromList succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                Log.d(TAG, "removeFromList failed");
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    /**
     * Reads the settings resource and builds a ContactsUserConfiguration from it. The result is
     * the point of this call, so callbacks is required and checked before any request is sent.
     */
    @Override
    public void getUserConfig(final ContactsGetUserConfigCallbacks callbacks) {
        if (callbacks == null) {
            throw new NullPointerException("The callbacks parameter must be provided");
        }

        this.sendRequestToPath("settings", null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String errorMessage) {
                Log.d(TAG, "getUserConfig failed");

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onError(ContactsImpl.this, error, errorMessage);
                    }
                });
            }

            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "getUserConfig succeeded");

                final ContactsUserConfiguration config = new ContactsUserConfiguration();

                // A response that is not a JSON object still reports success, with the
                // configuration left at its defaults.
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;

                    try {
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case leaves allowDefault unset. Only a present value is read, and
                        // getBoolean throws when that value cannot be taken as a boolean.
                        if (!json.isNull("allow_default")) {
                            config.setAllowDefault(json.getBoolean("allow_default"));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getUserConfig returned invalid data", e);

                        Util.doCallback(TAG, new Runnable() {

                            @Override
                            public void run() {
                                callbacks.onError(ContactsImpl.this, "InvalidData", e.getMessage());
                            }
                        });

                        // Returning here stops the success callback below, so the caller sees
                        // exactly one outcome.
                        return;
                    }
                }

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, config);
                    }
                });
            }
        });
    }

    /**
     * Writes allow_default to the settings resource with a PUT. config must be non-null, because
     * its getter is called before anything else.
     */
    @Override
    public void setUserConfig(ContactsUserConfiguration config, final ContactsGenericCallbacks callbacks) {
        JSONObject json = new JSONObject();
        try {
            // A null setting is sent as an explicit JSON null rather than left out, so the body
            // always contains the allow_default key.
            if (config.getAllowDefault() == null) {
                json.put("allow_default", JSONObject.NULL);
            } else {
                json.put("allow_default", config.getAllowDefault());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        this.sendRequestToPath("settings", json, "PUT", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "setUserConfig succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                Log.d(TAG, "setUserConfig failed");
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    /**
     * Lists the contacts of a typed group; the shared implementation is given no query string.
     */
    @Override
    public void getGroupContacts(String groupId, ContactsGetGroupContactsCallbacks callbacks) {
        this.getGroupContactsImpl(groupId, callbacks, null);
    }

    /**
     * Adds one contact by POSTing a one-element array of objects, e.g. [{"address":"x"}], to
     * groups/<encoded id>/addcontacts. A null id or address throws before any request is made.
     */
    @Override
    public void addContactToGroup(String groupId, String contactAddress, final ContactsGenericCallbacks callbacks) {
        if (groupId == null || contactAddress == null) {
            throw new NullPointerException();
        }

        // Uri.encode escapes reserved characters so the id stays a single path segment, e.g. "team
        // 1" becomes team%201 and "a/b" becomes a%2Fb.
        String path = String.format("groups/%s/addcontacts", Uri.encode(groupId));
        JSONArray body = new JSONArray();
        try {
            JSONObject subBody = new JSONObject();
            subBody.put("address", contactAddress);
            body.put(subBody);
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            // A failure while building the body is reported to callbacks, and the return keeps any
            // request from being sent.
            doGenericCallbackError(callbacks, "JSONException", e.getMessage());
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Removes one contact by POSTing to groups/<encoded id>/removecontacts. The body here is an
     * array of plain address strings, e.g. ["x"], not the array of objects that addContactToGroup
     * sends.
     */
    @Override
    public void removeContactFromGroup(String groupId, String contactAddress, final ContactsGenericCallbacks callbacks) {
        if (groupId == null || contactAddress == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/removecontacts", Uri.encode(groupId));
        JSONArray body = new JSONArray();
        body.put(contactAddress);

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Lists the caller's groups through getMyGroupsImpl with no query string.
     */
    @Override
    public void getMyGroups(ContactsGetGroupsCallbacks callbacks) {
        this.getMyGroupsImpl(callbacks, null);
    }

    /**
     * Looks up the caller itself in a group by using primaryAddress as the contact. If no primary
     * address has been configured, the overload below throws NullPointerException.
     */
    @Override
    public void getContactDetails(String groupId, ContactsGetContactDetailsCallbacks callbacks) {
        this.getContactDetails(groupId, primaryAddress, callbacks);
    }

    /**
     * Fetches one contact's entry in a group and decodes it by the group type the response
     * reports. ResourceNotFound is reported as onSuccess with false and null type and details, so
     * absence is not treated as an error.
     */
    @Override
    public void getContactDetails(String groupId, String contactAddress, final ContactsGetContactDetailsCallbacks callbacks) {
        if (groupId == null || contactAddress == null || callbacks == null) {
            throw new NullPointerException();
        }

        // Both the id and the address are escaped, so an address containing / or @ stays within
        // its own segment.
        String path = String.format("groups/%s/contact/%s", Uri.encode(groupId), Uri.encode(contactAddress));
        this.sendRequestToPath(path, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String errorMessage) {
                if ("ResourceNotFound".equals(error)) {
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onSuccess(ContactsImpl.this, false, null, null);
                        }
                    });
                } else {
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, error, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onSendSuccess(Object data) {
                final ContactsGroupType type;
                final ContactDetails details;
                try {
                    // Throwing JSONException here sends a wrongly shaped response down the same
                    // error path as malformed fields.
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("Response is not an object");
                    }

                    JSONObject json = (JSONObject) data;
                    try {
                        // The server's type, e.g. "shared", is upper-cased with Locale.ROOT to
                        // match the constant SHARED whatever the device locale. An unknown name
                        // makes valueOf throw IllegalArgumentException, which is rethrown as
                        // JSONException.
                        type = ContactsGroupType.valueOf(json.getString("type").toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("Unsupported contact group type " + json.getString("type"));
                    }

                    JSONObject jsonContact = json.getJSONObject("contact");

                    // Private and special groups carry plain contact details and shared groups
                    // carry the shared-group form; any other type goes to the error path.
                    switch (type) {
                        case PRIVATE:
                        case SPECIAL:
                            details = new ContactDetailsImpl(jsonContact);
                            break;
                        case SHARED:
                            details = new SharedGroupContactDetailsImpl(jsonContact);
                            break;
                        default:
                            throw new JSONException("Unsupported contact group type " + json.getString("type"));
                    }

                } catch (final JSONException e) {
                    // Any decode failure reaches onError with the local code JSONException and the
                    // parser's message, and the return below keeps success from also firing.
                    Log.e(TAG, "Error decoding response", e);
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                        }
                    });

                    return;
                }

                // type and details are final and assigned on every path that reaches this point,
                // which lets the runnable capture them.
                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, true, type, details);
                    }
                });
            }
        });
    }

    /**
     * Creates a private or shared group labelled groupName and reports the server's new group id.
     * All three arguments must be non-null, and a SPECIAL type throws IllegalArgumentException, so
     * special groups cannot be created here.
     */
    @Override
    public void createGroup(String groupName, final ContactsGroupType groupType, final ContactsCreateGroupCallbacks callbacks) {
        if (groupName == null || groupType == null || callbacks == null) {
            throw new NullPointerException();
        }

        if (groupType == ContactsGroupType.SPECIAL) {
            throw new IllegalArgumentException();
        }

        String path = "groups";
        JSONObject body = new JSONObject();
        try {
            body.put("label", groupName);
            // The enum name is lowercased to the wire form, e.g. SHARED becomes "shared", the same
            // form the decoders in this class upper-case back.
            body.put("type", groupType.name().toLowerCase());
        } catch (final JSONException e) {
            Log.e(TAG, "Error building request", e);
            // A body-building failure is reported and the method returns before any request is
            // made.
            Util.doCallback(TAG, new Runnable() {

                @Override
                public void run() {
                    callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                }
            });
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                final String id;
                try {
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("Response is not an object");
                    }

                    JSONObject json = (JSONObject) data;
                    // The new id is read from group_id; a missing key fails decoding and ends in
                    // onError instead of onSuccess.
                    id = json.getString("group_id");
                } catch (final JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                        }
                    });

                    return;
                }

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, id);
                    }
                });
            }

            @Override
            public void onSendError(final String error, final String errorMessage) {
                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onError(ContactsImpl.this, error, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Fetches groups/<encoded id>/details and wraps the object in ContactGroupDetailsImpl. Unlike
     * getContactDetails, ResourceNotFound goes to onError like any other code.
     */
    @Override
    public void getGroupDetails(String groupId, final ContactsGetGroupDetailsCallbacks callbacks) {
        if (groupId == null || callbacks == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/details", Uri.encode(groupId));
        this.sendRequestToPath(path, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String errorMessage) {
                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onError(ContactsImpl.this, error, errorMessage);
                    }
                });
            }

            @Override
            public void onSendSuccess(Object data) {
                final ContactGroupDetails details;
                try {
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("Response is not an object");
                    }

                    JSONObject json = (JSONObject) data;

                    // The fields are parsed inside the ContactGroupDetailsImpl constructor, and
                    // any JSONException it throws takes the decode-error path.
                    details = new ContactGroupDetailsImpl(json);
                } catch (final JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                        }
                    });

                    return;
                }

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, details);
                    }
                });
            }
        });
    }

    /**
     * Renames a group by POSTing {"label": name} to the group's own path, using the same label key
     * that createGroup sends.
     */
    @Override
    public void setGroupName(String groupId, String name, final ContactsGenericCallbacks callbacks) {
        if (groupId == null || name == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s", Uri.encode(groupId));
        JSONObject body = new JSONObject();
        try {
            body.put("label", name);
        } catch (final JSONException e) {
            Log.e(TAG, "Error building request", e);
            doGenericCallbackError(callbacks, "JSONException", e.getMessage());
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String error, String errorMessage) {
                doGenericCallbackError(callbacks, error, errorMessage);
            }
        });
    }

    /**
     * Same contact listing as getGroupContacts, but with pending=true appended, e.g.
     * groups/team%201/contacts?pending=true.
     */
    @Override
    public void getSharedGroupPendingContacts(String groupId, ContactsGetGroupContactsCallbacks callbacks) {
        this.getGroupContactsImpl(groupId, callbacks, "pending=true");
    }

    /**
     * Accepts a pending member of a shared group by POSTing its address with status "accepted"
     * (the lowercased ACCEPTED constant) to the group's updatecontact path.
     */
    @Override
    public void approveSharedGroupContact(String groupId, String contactAddress, final ContactsGenericCallbacks callbacks) {
        if (groupId == null || contactAddress == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/updatecontact", Uri.encode(groupId));
        JSONObject body = new JSONObject();
        try {
            body.put("address", contactAddress);
            body.put("status", SharedGroupContactStatus.ACCEPTED.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            doGenericCallbackError(callbacks, "JSONException", e.getMessage());
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Relies on removeContactFromGroup's checks, so a null id or address throws
     * NullPointerException there.
     */
    @Override
    public void rejectSharedGroupContact(String groupId, String contactAddress, final ContactsGenericCallbacks callbacks) {
        // Special type of removeContactFromGroup action
        this.removeContactFromGroup(groupId, contactAddress, callbacks);
    }

    /**
     * Changes a shared-group member's type through the same updatecontact path that approval uses,
     * sending a type key with the lowercased enum name instead of a status key.
     */
    @Override
    public void changeSharedGroupContact(String groupId, String contactAddress, SharedGroupContactType contactType,
            final ContactsGenericCallbacks callbacks) {
        if (groupId == null || contactAddress == null || contactType == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/updatecontact", Uri.encode(groupId));
        JSONObject body = new JSONObject();
        try {
            body.put("address", contactAddress);
            body.put("type", contactType.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            doGenericCallbackError(callbacks, "JSONException", e.getMessage());
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Lists the groups in which the caller is pending, through getMyGroupsImpl with pending=true,
     * which gives the path groups?pending=true.
     */
    @Override
    public void getMyPendingSharedGroups(ContactsGetGroupsCallbacks callbacks) {
        this.getMyGroupsImpl(callbacks, "pending=true");
    }

    /**
     * Joins a shared group by POSTing the requested member type, lowercased, to groups/<encoded
     * id>/join.
     */
    @Override
    public void joinSharedGroup(String groupId, SharedGroupContactType contactType, final ContactsGenericCallbacks callbacks) {
        if (groupId == null || contactType == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/join", Uri.encode(groupId));
        JSONObject body = new JSONObject();
        try {
            body.put("type", contactType.name().toLowerCase());
        } catch (JSONException e) {
            Log.e(TAG, "Error building request", e);
            doGenericCallbackError(callbacks, "JSONException", e.getMessage());
            return;
        }

        this.sendRequestToPath(path, body, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Leaves a group with a POST that has no body, sent to groups/<encoded id>/leave.
     */
    @Override
    public void leaveSharedGroup(String groupId, final ContactsGenericCallbacks callbacks) {
        if (groupId == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/leave", Uri.encode(groupId));
        this.sendRequestToPath(path, null, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String message) {
                doGenericCallbackError(callbacks, code, message);
            }
        });
    }

    /**
     * Shared body of getGroupContacts and getSharedGroupPendingContacts. It builds the contacts
     * path, appends extraDetails as a raw query string when one is given, and decodes the reply
     * into a map from address to details, typed by the group type.
     */
    private void getGroupContactsImpl(String groupId, final ContactsGetGroupContactsCallbacks callbacks, String extraDetails) {
        if (groupId == null || callbacks == null) {
            throw new NullPointerException();
        }

        String path = String.format("groups/%s/contacts", Uri.encode(groupId));
        // extraDetails is appended without encoding, so it must already be a valid query, as the
        // fixed pending=true is.
        if (extraDetails != null) {
            path += "?" + extraDetails;
        }

        this.sendRequestToPath(path, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String errorMessage) {
                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onError(ContactsImpl.this, error, errorMessage);
                    }
                });
            }

            @Override
            public void onSendSuccess(Object data) {
                final ContactsGroupType type;
                final HashMap<String, ContactDetails> result;
                try {
                    if (!(data instanceof JSONObject)) {
                        throw new JSONException("Response is not an object");
                    }

                    JSONObject json = (JSONObject) data;
                    try {
                        type = ContactsGroupType.valueOf(json.getString("type").toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("Unsupported contact group type " + json.getString("type"));
                    }

                    // A missing contacts array fails the whole decode; an empty array gives
                    // onSuccess with an empty map.
                    JSONArray jsonContacts = json.getJSONArray("contacts");
                    result = new HashMap<>(jsonContacts.length());
                    for (int i = 0; i < jsonContacts.length(); i++) {
                        ContactDetails details = null;
                        // The switch runs for each element, but the type is one group-wide value,
                        // so every contact gets the same details class.
                        switch (type) {
                            case PRIVATE:
                            case SPECIAL:
                                details = new ContactDetailsImpl(jsonContacts.getJSONObject(i));
                                break;
                            case SHARED:
                                details = new SharedGroupContactDetailsImpl(jsonContacts.getJSONObject(i));
                                break;
                            default:
                                throw new JSONException("Unsupported contact group type " + json.getString("type"));
                        }

                        // Entries are keyed by address, so when two contacts share an address only
                        // the later one is kept.
                        result.put(details.getAddress(), details);
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                        }
                    });

                    return;
                }

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, type, result);
                    }
                });
            }
        });
    }

    /**
     * Shared body of getMyGroups and getMyPendingSharedGroups. It GETs groups with an optional raw
     * query and decodes a JSON array of group objects into a map keyed by group id.
     */
    private void getMyGroupsImpl(final ContactsGetGroupsCallbacks callbacks, String extraDetails) {
        if (callbacks == null) {
            throw new NullPointerException();
        }

        String path = "groups";
        if (extraDetails != null) {
            path += "?" + extraDetails;
        }

        this.sendRequestToPath(path, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendError(final String error, final String errorMessage) {
                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onError(ContactsImpl.this, error, errorMessage);
                    }
                });
            }

            @Override
            public void onSendSuccess(Object data) {
                final HashMap<String, ContactGroupDetails> result;
                try {
                    // Unlike the contacts reply, this one must be a top-level array; an object is
                    // a decode error.
                    if (!(data instanceof JSONArray)) {
                        throw new JSONException("Response is not an array");
                    }

                    JSONArray json = (JSONArray) data;
                    result = new HashMap<>(json.length());

                    for (int i = 0; i < json.length(); i++) {
                        ContactGroupDetails details = new ContactGroupDetailsImpl(json.getJSONObject(i));
                        // A repeated id keeps only the last group object with that id. One
                        // malformed element fails the whole call, so no partial map is delivered.
                        result.put(details.getId(), details);
                    }
                } catch (final JSONException e) {
                    Log.e(TAG, "Error decoding response", e);
                    Util.doCallback(TAG, new Runnable() {

                        @Override
                        public void run() {
                            callbacks.onError(ContactsImpl.this, "JSONException", e.getMessage());
                        }
                    });

                    return;
                }

                Util.doCallback(TAG, new Runnable() {

                    @Override
                    public void run() {
                        callbacks.onSuccess(ContactsImpl.this, result);
                    }
                });
            }
        });
    }
}

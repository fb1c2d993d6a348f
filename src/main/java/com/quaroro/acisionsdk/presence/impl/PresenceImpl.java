/*
 * Publishes the user's own presence fields, fetches other users' and groups' presence, and keeps
 * live subscriptions to presence updates, all by sending JSON bodies to named request paths
 * through the network interface. Answers arrive in NetworkCallbacks and are handed on to the
 * caller through Util.doCallback. Subscriptions are stored by kind so that they can be sent again
 * each time the WAMP connection comes up, and events on the presentity topic are decoded and
 * passed to the registered PresenceCallbacks. Published fields are kept with their TTL, and one
 * Timer task per TTL sends them again periodically. init must run before any other call, because
 * it builds the subscription lists, the refresh timer and the callbacks that the network events
 * forward to.
 */
package com.quaroro.acisionsdk.presence.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.impl.websocket.WampConnection;
import com.quaroro.acisionsdk.impl.websocket.WampSubscribeCallbacks;
import com.quaroro.acisionsdk.presence.Presence;
import com.quaroro.acisionsdk.presence.PresenceCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGenericCallbacks;
import com.quaroro.acisionsdk.presence.PresenceGetPresentitiesCallbacks;
import com.quaroro.acisionsdk.presence.PresenceSetOptions;
import com.quaroro.acisionsdk.presence.Presentity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the public Presence API and as the NetworkInterfaceCallbacks that init passes to
 * configureNetworking, so connection events from netIf come back into onReady, onWampConnected and
 * the other overrides below.
 */
public class PresenceImpl implements Presence, QuaroroSdkInterface, NetworkInterfaceCallbacks {
    public final static String IFACE_NAME = "presence";
    private static final String TAG = "ASDK-Presence";
    /**
     * Seconds between automatic refreshes of the own presentity when the server's response to a
     * set or refresh request carries no "refreshDelay".
     */
    private static final int DEFAULT_REFRESH_INTERVAL = 300;
    /**
     * Base used both when configuring networking and, with "presentity" appended, as the WAMP
     * topic that presence events arrive on.
     */
    private static final String WAMP_BASE_URI = "http://sdk.quaroro.com/presence/v1.3/";
    /**
     * Key looked up inside the server's wsEndpoints and restEndpoints objects; init enables the
     * interface only when both hold an entry under this key.
     */
    private static final String INTERFACE_VERSION = "1.3";

    private NetworkInterface netIf;
    private boolean recording;
    /**
     * Its string form is sent as "device" in set, refresh and delete requests, so all of them
     * refer to the same device entry.
     */
    private UUID uuid;
    private String primaryAddress;
    private String defaultDomain;
    private PresenceCallbacks presenceCallbacks;
    /**
     * Tracks whether the WAMP presence topic has been subscribed on the current connection; it is
     * cleared on disconnect and on lost network or background, so that the next onWampConnected
     * subscribes and replays again.
     */
    private boolean presenceSubscribed = false;
    private InterfaceCallbacks callbacks;
    /**
     * Maps each published field name to its value and TTL; it is the source the periodic refresh
     * tasks read from. Access goes through its own monitor because the Timer thread reads it while
     * network callbacks change it.
     */
    private TreeMap<String, FieldConfig> refreshPresentity = new TreeMap<>();
    /**
     * One running refresh task per TTL; a null TTL is stored under the key -1, because every
     * method that touches this map turns null into -1 first.
     */
    TreeMap<Integer, TimerTask> refreshTaskByTtl = new TreeMap<>();
    /**
     * TTL used in set and refresh requests when the caller's options give none; when this is also
     * null, no "ttl" key is sent.
     */
    private Integer defaultTTL;

    enum SubscriptionType {
        USER, GROUP, GROUPID
    }

    /**
     * One remembered subscribe request: its names (addresses, groups or group ids) and the
     * optional field filter. The constructor copies both lists, so removeFromSubscriptionsList can
     * remove names from the copy without changing the caller's list, and later changes by the
     * caller do not alter what is sent again on reconnect.
     */
    static class Subscription {
        public List<String> names;
        public List<String> fields;

        public Subscription(final List<String> names, final List<String> fields) {
            this.names = new ArrayList<>(names);
            this.fields = fields != null ? new ArrayList<>(fields) : null;
        }

        /**
         * Two subscriptions are equal when their name lists match in order and their field lists
         * are both null or equal; hashCode below uses the same two parts, so equal objects hash
         * alike.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal;
            if (this == o) {
                equal = true;
            } else if (o == null || getClass() != o.getClass()) {
                equal = false;
            } else {
                final Subscription that = (Subscription) o;
                equal = names.equals(that.names) && (fields == null ? that.fields == null : fields.equals(that.fields));
            }
            return equal;
        }

        @Override
        public int hashCode() {
            int result = names.hashCode();
            result = 31 * result + (fields != null ? fields.hashCode() : 0);
            return result;
        }
    }

    /**
     * Holds one list per SubscriptionType once init has called removeFromSubscriptionsList(null,
     * null); before that, get() returns null and addToSubscriptionsList would fail. Every access
     * locks on this map.
     */
    final EnumMap<SubscriptionType, List<Subscription>> subscriptions = new EnumMap<>(SubscriptionType.class);

    public PresenceImpl(final NetworkInterface netIf, final UUID uuid) {
        this.netIf = netIf;
        this.uuid = uuid;
    }

    @Override
    public void init(final Map<String, QuaroroSdkInterface> sdkInterfaces, final QuaroroSdkConfiguration configuration, final JSONObject serverConfiguration, final QuaroroSdk.NetworkStatus status, final InterfaceCallbacks callbacks) {
        this.callbacks = callbacks;
        defaultDomain = (String) serverConfiguration.opt("defaultDomain");
        primaryAddress = (String) serverConfiguration.opt("primaryAddress");
        defaultTTL = configuration.getPresenceTTL();
        // The second argument makes the timer thread a daemon, so pending refresh tasks do not
        // keep the process alive; a new Timer is made on each init because disconnect cancels the
        // old one for good.
        refreshTimer = new Timer("ASDK-Presence-PresenceRefresh", true);

        netIf.setNetworkStatus(status);
        recording = configuration.isRecordPresence();

        // reset subscriptions
        removeFromSubscriptionsList(null, null);


        // Looks up interfaces.presence.wsEndpoints and restEndpoints under the "1.3" key; if any
        // level is missing, the matching variable stays null.
        final JSONObject interfacesList = serverConfiguration.optJSONObject("interfaces");
        Object wsEndpoints = null;
        Object restEndpoints = null;
        boolean enabled = true;
        if (interfacesList != null) {
            final JSONObject interfaces = interfacesList.optJSONObject(PresenceImpl.IFACE_NAME);
            if (interfaces != null) {
                if (interfaces.optJSONObject("wsEndpoints") != null) {
                    wsEndpoints = interfaces.optJSONObject("wsEndpoints").opt(INTERFACE_VERSION);
                }
                if (interfaces.optJSONObject("restEndpoints") != null) {
                    restEndpoints = interfaces.optJSONObject("restEndpoints").opt(INTERFACE_VERSION);
                }
            }
        }
        // Both endpoint kinds are needed: if either is absent, networking is still configured but
        // marked disabled, and onWampConnected then does nothing.
        if ((wsEndpoints == null) || (restEndpoints == null)) {
            enabled = false;
        }

        // configure networking
        Log.d(TAG, "configureNetworking");
        netIf.configureNetworking(configuration, serverConfiguration, WAMP_BASE_URI, enabled, wsEndpoints, restEndpoints, this);
    }

    /**
     * Accepts null callbacks and then does nothing; the refresh task relies on this, because it
     * calls refreshOwnPresentity with null callbacks.
     */
    private void doGenericCallbackSuccess(final PresenceGenericCallbacks callbacks) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onSuccess(PresenceImpl.this);
                }
            });
        }
    }

    private void doGenericCallbackError(final PresenceGenericCallbacks callbacks, final String code, final String error) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onError(PresenceImpl.this, code, error);
                }
            });
        }
    }


    /**
     * Unlike the generic helpers there is no null check here; every caller has already thrown on
     * null callbacks before any request is built.
     */
    private void doGetPresentitiesCallbackSuccess(final PresenceGetPresentitiesCallbacks callbacks, final ArrayList<Presentity> output) {
        Util.doCallback(TAG, new Runnable() {
            @Override
            public void run() {
                callbacks.onSuccess(PresenceImpl.this, output);
            }
        });
    }

    private void doGetPresentitiesCallbackError(final PresenceGetPresentitiesCallbacks callbacks, final String code, final String error) {
        Util.doCallback(TAG, new Runnable() {
            @Override
            public void run() {
                callbacks.onError(PresenceImpl.this, code, error);
            }
        });
    }

    /**
     * Checks arguments first: null addresses or callbacks throw NullPointerException, an empty
     * list throws IllegalArgumentException, so no request is sent in those cases.
     */
    @Override
    public void getPresentities(final List<String> addresses, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((addresses == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            // Addresses go through Util.fixDestinations with the default domain taken from the
            // server configuration before being sent as "users".
            j.put("users", new JSONArray(Util.fixDestinations(addresses, defaultDomain)));
            // An empty or null field list sends no "fields" key at all.
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getPresentities failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getPresentities succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                // A response that is not a JSONArray gives a success with an empty list rather
                // than an error.
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        // A single bad entry fails the whole call: decodePresentity throws, the
                        // error callback gets "InvalidData", and no partial list is delivered.
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getPresentities returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getPresentities failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Same flow as getPresentities, but group names are sent as "groups" without being passed
     * through fixDestinations.
     */
    @Override
    public void getPresentitiesForGroups(final List<String> groups, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((groups == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (groups.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            // Shares the "getPresentities" path with the address and group id variants; only the
            // body key ("users", "groups" or "groupIds") differs.
            j.put("groups", new JSONArray(groups));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getPresentitiesForGroups failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getPresentitiesForGroups succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getPresentitiesForGroups returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getPresentitiesForGroups failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Same flow as getPresentitiesForGroups, with the ids sent under "groupIds".
     */
    @Override
    public void getPresentitiesForGroupIds(final List<String> groupIds, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((groupIds == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (groupIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("groupIds", new JSONArray(groupIds));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getPresentitiesForGroupIds failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getPresentitiesForGroupIds succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getPresentitiesForGroupIds returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getPresentitiesForGroupIds failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Same checks and decoding as getPresentities, but it posts to "getAllPresentities" and sends
     * the fixed addresses under the key "addresses" instead of "users".
     */
    @Override
    public void getAllPresentities(final List<String> addresses, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((addresses == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("addresses", new JSONArray(Util.fixDestinations(addresses, defaultDomain)));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getAllPresentities failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getAllPresentities succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getAllPresentities returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getAllPresentities failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Group form of getAllPresentities; group names are sent as given.
     */
    @Override
    public void getAllPresentitiesForGroups(final List<String> groups, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((groups == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (groups.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("groups", new JSONArray(groups));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getAllPresentitiesForGroups failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getAllPresentitiesForGroups succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getAllPresentitiesForGroups returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getAllPresentitiesForGroups failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Group id form of getAllPresentities, sending the ids under "groupIds".
     */
    @Override
    public void getAllPresentitiesForGroupIds(final List<String> groupIds, final List<String> fields, final PresenceGetPresentitiesCallbacks callbacks) {
        if ((groupIds == null) || (callbacks == null)) {
            throw new NullPointerException("Missing parameters");
        } else if (groupIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("groupIds", new JSONArray(groupIds));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "getAllPresentitiesForGroupIds failed to format message", e);
            doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("getAllPresentities", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "getAllPresentitiesForGroupIds succeeded");
                final ArrayList<Presentity> output = new ArrayList<>();
                if (data instanceof JSONArray) {
                    try {
                        final JSONArray source = (JSONArray) data;
                        for (int i = 0; i < source.length(); ++i) {
                            output.add(decodePresentity(source.getJSONObject(i)));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "getAllPresentitiesForGroupIds returned invalid data", e);
                        doGetPresentitiesCallbackError(callbacks, "InvalidData", e.getMessage());
                        return;
                    }
                }
                doGetPresentitiesCallbackSuccess(callbacks, output);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "getAllPresentitiesForGroupIds failed");
                doGetPresentitiesCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void setOwnPresentity(final Map<String, String> fields, final PresenceSetOptions options, final PresenceGenericCallbacks callbacks) {
        // Keeps the caller's TTL, which may be null, apart from the default: mergeFields and
        // checkRefreshTask group fields by this value, not by the TTL actually sent.
        final Integer ttl = (options == null) ? null : options.getTtl();

        if (fields == null) {
            throw new NullPointerException("Missing parameters");
        }
        final JSONObject j = new JSONObject();
        try {
            j.put("user", primaryAddress);
            j.put("device", uuid.toString());
            j.put("fields", new JSONObject(fields));
            // The current recording flag, which setRecording may change at any time, is sent with
            // every set request.
            j.put("record", recording);
            if (ttl != null) {
                j.put("ttl", ttl);
            } else if (defaultTTL != null) {
                j.put("ttl", defaultTTL);
            }
        } catch (final JSONException e) {
            Log.e(TAG, "setOwnPresentity failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        netIf.sendRequestToPath("setPresentity", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "setOwnPresentity succeeded");

                // If it's requested, set a refresh task
                if ((options == null) || options.getRefresh()) {
                    // Get the refresh interval, or use a default.
                    int refreshDelay = DEFAULT_REFRESH_INTERVAL;
                    if (data instanceof JSONObject) {
                        // The server may give its own interval in seconds; for example,
                        // {"refreshDelay":120} gives a task that runs every 120 s. A task already
                        // running for this TTL keeps its old interval, because checkRefreshTask
                        // starts one only when none exists.
                        refreshDelay = ((JSONObject) data).optInt("refreshDelay", refreshDelay);
                    }
                    // Add or remove these fields from refreshPresentity
                    mergeFields(fields, ttl);
                    // Create a repeat task (if one not already running for this ttl)
                    checkRefreshTask(ttl, refreshDelay);
                }

                // Complete the callback
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "setOwnPresentity failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void deleteOwnPresentity(final PresenceGenericCallbacks callbacks) {
        final JSONObject j = new JSONObject();
        try {
            j.put("user", primaryAddress);
            j.put("device", uuid.toString());
            j.put("record", recording);
        } catch (final JSONException e) {
            Log.e(TAG, "deleteOwnPresentity failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        netIf.sendRequestToPath("deletePresentity", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "deleteOwnPresentity succeeded");
                // Only a successful delete stops all refresh tasks and forgets the stored fields;
                // after a failed delete the timer keeps sending the old fields.
                stopAllRefreshTasks();
                synchronized (refreshPresentity) {
                    refreshPresentity.clear();
                }
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "deleteOwnPresentity failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void refreshOwnPresentity(final Map<String, String> fields, final PresenceSetOptions options, final PresenceGenericCallbacks callbacks) {
        final Integer ttl = (options == null) ? null : options.getTtl();

        if (fields == null) {
            throw new NullPointerException("Missing parameters");
        }
        final JSONObject j = new JSONObject();
        try {
            j.put("user", primaryAddress);
            j.put("device", uuid.toString());
            j.put("fields", new JSONObject(fields));
            if (ttl != null) {
                j.put("ttl", ttl);
            } else if (defaultTTL != null) {
                j.put("ttl", defaultTTL);
            }
        } catch (final JSONException e) {
            Log.e(TAG, "refreshOwnPresentity failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        netIf.sendRequestToPath("refreshPresentity", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "refreshOwnPresentity succeeded");

                // If it's requested, set a refresh task
                if ((options == null) || options.getRefresh()) {
                    // Get the refresh interval, or use a default.
                    int refreshDelay = DEFAULT_REFRESH_INTERVAL;
                    if (data instanceof JSONObject) {
                        refreshDelay = ((JSONObject) data).optInt("refreshDelay", refreshDelay);
                    }
                    // Add or remove these fields from refreshPresentity
                    mergeFields(fields, ttl);
                    // Create a repeat task (if one not already running for this ttl)
                    checkRefreshTask(ttl, refreshDelay);
                }

                // Complete the callback
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "refreshOwnPresentity failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void subscribe(final List<String> addresses, final List<String> fields, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        } else if (addresses == null) {
            throw new NullPointerException("Missing parameters");
        } else if (addresses.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        // The fixed addresses are both sent and stored, so a later replay and unsubscribe work on
        // the same form.
        final List<String> fixedAddresses = Util.fixDestinations(addresses, defaultDomain);

        // Subscribe automatically on reconnect
        addToSubscriptionsList(SubscriptionType.USER, fixedAddresses, fields);

        final JSONObject j = new JSONObject();
        try {
            j.put("users", new JSONArray(fixedAddresses));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "subscribe failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "subscribe succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "subscribe failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void subscribeToGroups(final List<String> groups, final List<String> fields, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        } else if (groups == null) {
            throw new NullPointerException("Missing parameters");
        } else if (groups.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        // Subscribe automatically on reconnect
        addToSubscriptionsList(SubscriptionType.GROUP, groups, fields);

        final JSONObject j = new JSONObject();
        try {
            j.put("groups", new JSONArray(groups));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "subscribeToGroups failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "subscribeToGroups succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "subscribeToGroups failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void subscribeToGroupIds(final List<String> groupIds, final List<String> fields, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        } else if (groupIds == null) {
            throw new NullPointerException("Missing parameters");
        } else if (groupIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        // Subscribe automatically on reconnect
        addToSubscriptionsList(SubscriptionType.GROUPID, groupIds, fields);

        final JSONObject j = new JSONObject();
        try {
            j.put("groupIds", new JSONArray(groupIds));
            if ((fields != null) && !fields.isEmpty()) {
                j.put("fields", new JSONArray(fields));
            }
        } catch (final JSONException e) {
            Log.e(TAG, "subscribeToGroupIds failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }
        netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "subscribeToGroupIds succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "subscribeToGroupIds failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Sends one "subscribe" request for each stored subscription of every type, rebuilding the
     * body in the same shape the subscribe methods use. It runs after the presence topic is
     * subscribed on a new WAMP connection; an entry whose body cannot be built is skipped, and
     * server errors are only logged.
     */
    void resubscribe() {
        // The lock is held for the whole loop, so subscribe and unsubscribe calls on other threads
        // wait until every request has been handed to netIf.
        synchronized (subscriptions) {
            for (final Map.Entry<SubscriptionType, List<Subscription>> subLists : subscriptions.entrySet()) {
                for (final Subscription s : subLists.getValue()) {
                    final JSONObject j = new JSONObject();
                    try {
                        switch (subLists.getKey()) {
                            case USER:
                                j.put("users", new JSONArray(s.names));
                                break;
                            case GROUP:
                                j.put("groups", new JSONArray(s.names));
                                break;
                            case GROUPID:
                                j.put("groupIds", new JSONArray(s.names));
                                break;
                            default:
                                break;
                        }
                        if ((s.fields != null) && !s.fields.isEmpty()) {
                            j.put("fields", new JSONArray(s.fields));
                        }
                    } catch (final JSONException e) {
                        Log.e(TAG, "re-subscribe failed to format message", e);
                        continue;
                    }
                    netIf.sendRequestToPath("subscribe", j, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(final Object data) {
                        }

                        @Override
                        public void onSendError(final String errorCode, final String errorDesc) {
                            Log.e(TAG, String.format("re-subscribe failed (%s,%s)", errorCode, errorDesc));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void unsubscribe(final List<String> addresses, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        }

        final JSONObject j = new JSONObject();
        if (addresses != null) {
            if (addresses.isEmpty()) {
                throw new IllegalArgumentException("Invalid parameters");
            }
            final List<String> fixedAddresses = Util.fixDestinations(addresses, defaultDomain);
            try {
                j.put("users", new JSONArray(fixedAddresses));
            } catch (final JSONException e) {
                Log.e(TAG, "unsubscribe failed to format message", e);
                doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
            }

            // Remove it so that it is not re-subscribed on reconnect
            removeFromSubscriptionsList(SubscriptionType.USER, fixedAddresses);

        } else {
            // Unsubscribing from ALL, so clear any re-subscribed users
            removeFromSubscriptionsList(null, null);
        }

        netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "unsubscribe succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "unsubscribe failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void unsubscribeFromGroups(final List<String> groups, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        } else if (groups == null) {
            throw new NullPointerException("Missing parameters");
        } else if (groups.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("groups", new JSONArray(groups));
        } catch (final JSONException e) {
            Log.e(TAG, "unsubscribeFromGroups failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        // Remove it so that it is not re-subscribed on reconnect
        removeFromSubscriptionsList(SubscriptionType.GROUP, groups);

        netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "unsubscribeFromGroups succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "unsubscribeFromGroups failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    @Override
    public void unsubscribeFromGroupIds(final List<String> groupIds, final PresenceGenericCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot subscribe to presentity updates for a non-persistent connection.");
        } else if (groupIds == null) {
            throw new NullPointerException("Missing parameters");
        } else if (groupIds.isEmpty()) {
            throw new IllegalArgumentException("Invalid parameters");
        }

        final JSONObject j = new JSONObject();
        try {
            j.put("groupIds", new JSONArray(groupIds));
        } catch (final JSONException e) {
            Log.e(TAG, "unsubscribeFromGroupIds failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
        }

        // Remove it so that it is not re-subscribed on reconnect
        removeFromSubscriptionsList(SubscriptionType.GROUPID, groupIds);

        netIf.sendRequestToPath("unsubscribe", j, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(final Object data) {
                Log.d(TAG, "unsubscribeFromGroupIds succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(final String errorCode, final String errorDesc) {
                Log.d(TAG, "unsubscribeFromGroupIds failed");
                doGenericCallbackError(callbacks, errorCode, errorDesc);
            }
        });
    }

    /**
     * Requires init to have built the lists; the Subscription constructor copies names and fields,
     * so the stored entry is independent of the caller's lists.
     */
    public void addToSubscriptionsList(final SubscriptionType list, final List<String> names, final List<String> fields) {
        synchronized (subscriptions) {
            subscriptions.get(list).add(new Subscription(names, fields));
        }
    }

    /**
     * With a null type, clears and rebuilds all lists, and names is ignored. Otherwise it removes
     * the names from every entry of that type and drops entries left empty; for example, entries
     * [a, b] and [a] with names [a] leave just [b].
     */
    public void removeFromSubscriptionsList(final SubscriptionType list, final List<String> names) {
        synchronized (subscriptions) {
            if (list == null) {
                subscriptions.clear();
                for (final SubscriptionType type : SubscriptionType.values()) {
                    subscriptions.put(type, new LinkedList<Subscription>());
                }
            } else {
                final Iterator<Subscription> subIt = subscriptions.get(list).iterator();
                while (subIt.hasNext()) {
                    final Subscription s = subIt.next();
                    s.names.removeAll(names);
                    if (s.names.isEmpty()) {
                        subIt.remove();
                    }
                }
                Log.d(TAG, "Subscription list updated");
            }
        }
    }

    @Override
    public void setCallbacks(final PresenceCallbacks callbacks) {
        if (!netIf.persistent) {
            throw new IllegalStateException("Cannot set callbacks for a non-persistent connection.");
        }
        this.presenceCallbacks = callbacks;
    }

    /**
     * Changes only the flag sent as "record" in later set and delete requests; requests already
     * sent are not affected.
     */
    @Override
    public void setRecording(final boolean recording) {
        this.recording = recording;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isReady() {
        return netIf.isReady();
    }

    @Override
    public void updateCredentials(final JSONObject configuration) {
        if (configuration != null) {
            defaultDomain = (String) configuration.opt("defaultDomain");
            primaryAddress = (String) configuration.opt("primaryAddress");
        }
        netIf.updateCredentials(configuration);
    }

    @Override
    public void disconnect() {
        stopAllRefreshTasks();
        refreshTimer.cancel();
        netIf.disconnect();
        // state variables
        presenceSubscribed = false;
    }

    @Override
    public boolean networkStatusChange(final QuaroroSdk.NetworkStatus status) {
        // A false result from netIf is treated as the connection having dropped, so the WAMP
        // subscription flag is cleared and the next connect subscribes again.
        final boolean retVal = netIf.networkStatusChange(status);
        if (!retVal) {
            // reset any wamp state
            presenceSubscribed = false;
        }
        return retVal;
    }

    @Override
    public boolean applicationWentBackground() {
        // Same reset as networkStatusChange: when netIf reports false on going to the background,
        // the topic subscription must be redone on the next connect.
        final boolean retVal = netIf.applicationWentBackground();
        if (!retVal) {
            // reset any wamp state
            presenceSubscribed = false;
        }
        return retVal;
    }

    @Override
    public void applicationWentForeground() {
        netIf.applicationWentForeground();
    }

    /**
     * Methods implemented from NetworkInterfaceCallbacks
     * @see NetworkInterfaceCallbacks
     */

    @Override
    public void onReady() {
        // These three forward to the InterfaceCallbacks stored by init, so netIf must not report
        // events before init has set that field.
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

    @Override
    public void onWampConnected() {
        if (netIf.enabled && netIf.persistent) {
            final WampConnection wamp = netIf.getWamp();
            if (!netIf.ready || (wamp == null)) {
                Log.w(TAG, "API not ready");
            } else {
                final String callbackAddress = String.format("%spresentity", WAMP_BASE_URI);
                // The flag makes a repeated connected event harmless, because neither the topic
                // subscription nor the replay is done twice until a disconnect clears it.
                if (!presenceSubscribed) {
                    Log.d(TAG, "Subscribing for presence");
                    wamp.subscribe(callbackAddress, new WampSubscribeCallbacks() {
                        @Override
                        public void onEvent(final String topicUri, final Object event) {
                            handlePresenceEvent(event);
                        }
                    });
                    // Set before resubscribe so the replay runs only once, after the topic
                    // listener is in place and able to receive the resulting events.
                    presenceSubscribed = true;
                    resubscribe();
                }
            }
        }
    }

    @Override
    public void onWampDisconnected() {
        presenceSubscribed = false;
    }

    /**
     * Private/protected stuff
     */

    private void handlePresenceEvent(final Object event) {
        Log.d(TAG, "Received presence event");
        if ((presenceCallbacks != null) && (event instanceof JSONArray)) {
            final JSONArray data = (JSONArray) event;
            final ArrayList<Presentity> output = new ArrayList<>();
            try {
                for (int i = 0; i < data.length(); ++i) {
                    output.add(decodePresentity(data.getJSONObject(i)));
                }
            } catch (final JSONException e) {
                // log the problem
                Log.e(TAG, "presence event contained invalid data", e);
                return;
            }
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    // Reads presenceCallbacks again when the runnable runs, not when the event
                    // arrived, so it uses whatever handler is set at that moment.
                    presenceCallbacks.onPresentity(PresenceImpl.this, output);
                }
            });
        }
    }

    /**
     * Builds a Presentity from "user" and "fields", throwing JSONException if either is missing or
     * a field value cannot be read as a string. A user with parameters is split: "user1;dev=7"
     * gives user "user1" and device "user1;dev=7"; without ';' the device is null.
     */
    private Presentity decodePresentity(final JSONObject presentity) throws JSONException {
        String user = presentity.getString("user");
        String device = null;
        final int paramsStartIndex = user.indexOf(';');
        if (paramsStartIndex >= 0) {
            device = user;
            user = user.substring(0, paramsStartIndex);
        }

        final JSONObject fields = presentity.getJSONObject("fields");
        final HashMap<String, String> fieldsMap = new HashMap<>();
        for (final Iterator<?> fieldNames = fields.keys(); fieldNames.hasNext(); ) {
            // Every field value is read with getString, so non-string JSON values are converted to
            // their string form in the map.
            final String fieldName = (String) fieldNames.next();
            fieldsMap.put(fieldName, fields.getString(fieldName));
        }

        return new Presentity(user, device, fieldsMap);
    }

    // Timer to perform any repeated actions
    Timer refreshTimer;

    /**
     * Value and TTL of one stored field; a null TTL groups the field with others published without
     * an explicit TTL.
     */
    private class FieldConfig {
        public String value;
        public Integer ttl;

        public FieldConfig(final String value, final Integer ttl) {
            this.value = value;
            this.ttl = ttl;
        }
    }

    /**
     * Starts a task for this TTL if some stored field carries it and none is running, or stops the
     * task if no field carries it any more. For example, after fields set with ttl 60 the key 60
     * gets a task; if a later set empties those fields, the ttl-60 task is stopped.
     */
    protected void checkRefreshTask(final Integer ttl, final int delay) {
        boolean taskRequired = false;
        synchronized (refreshPresentity) {
            for (final Map.Entry<String, FieldConfig> entry : refreshPresentity.entrySet()) {
                final FieldConfig field = entry.getValue();
                // Null TTLs are compared by hand because ttl.equals would throw on a null ttl; a
                // null TTL matches only fields whose TTL is also null.
                if (ttl == null) {
                    if (field.ttl == null) {
                        taskRequired = true;
                        break;
                    }
                } else if (ttl.equals(field.ttl)) {
                    taskRequired = true;
                    break;
                }
            }
        }
        if (taskRequired) {
            // The -1 key stands for the null TTL, the same mapping startRefreshTask and
            // stopRefreshTask use.
            final Integer lookupTtl = (ttl == null) ? -1 : ttl;
            if (!refreshTaskByTtl.containsKey(lookupTtl)) {
                startRefreshTask(ttl, delay);
            }
        } else {
            stopRefreshTask(ttl);
        }
    }

    /**
     * Schedules a repeating task that, on each run, collects the stored fields with this TTL and
     * sends them with refreshOwnPresentity. For example, with the default delay of 300 it first
     * runs after 300000 ms and then every 300000 ms.
     */
    protected void startRefreshTask(final Integer ttl, final int delay) {
        final Integer lookupTtl = (ttl == null) ? -1 : ttl;
        Log.d(TAG, "Starting refresh interval for TTL " + lookupTtl);
        final TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Collect all the fields with this ttl
                final TreeMap<String, String> presentity = new TreeMap<>();
                // The fields are collected under the lock but sent after releasing it, so the
                // network call does not hold up set and refresh callbacks that need the lock.
                synchronized (refreshPresentity) {
                    for (final Map.Entry<String, FieldConfig> entry : refreshPresentity.entrySet()) {
                        final FieldConfig field = entry.getValue();
                        if (ttl == null) {
                            if (field.ttl == null) {
                                presentity.put(entry.getKey(), field.value);
                            }
                        } else if (ttl.equals(field.ttl)) {
                            presentity.put(entry.getKey(), field.value);
                        }
                    }
                }
                // Fields may have moved to another TTL or been removed since the task started;
                // once none match, the task cancels itself on its next run.
                if (presentity.isEmpty()) {
                    // No fields to be refreshed, so dispose of this task
                    stopRefreshTask(ttl);
                } else {
                    // Null callbacks are allowed here because doGenericCallbackSuccess and
                    // doGenericCallbackError skip a null target.
                    refreshOwnPresentity(presentity, new PresenceSetOptions(ttl, false), null);
                }
            }
        };
        // Always use milliseconds
        final long delayInMs = delay * 1000L;
        try {
            // run every delay seconds
            refreshTimer.schedule(refreshTask, delayInMs, delayInMs);
            // The task is recorded only after schedule succeeds, so a failed schedule, such as on
            // a timer cancelled by disconnect, leaves no entry and a later check will try to start
            // it again.
            refreshTaskByTtl.put(lookupTtl, refreshTask);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to start presence refresh timer", e);
        }
    }

    /**
     * Does nothing when no task is recorded for this TTL; otherwise cancels it and removes it so
     * that checkRefreshTask can start a new one later.
     */
    protected void stopRefreshTask(final Integer ttl) {
        final Integer lookupTtl = (ttl == null) ? -1 : ttl;
        final TimerTask refreshTask = refreshTaskByTtl.get(lookupTtl);
        if (refreshTask != null) {
            Log.d(TAG, "Stopping refresh task for TTL " + lookupTtl);
            refreshTask.cancel();
            refreshTaskByTtl.remove(lookupTtl);
        }
    }

    protected void stopAllRefreshTasks() {
        // Removing through the iterator empties the map while cancelling, so no cancelled task
        // stays recorded to block a new start for its TTL.
        final Iterator<TimerTask> refreshTaskItr = refreshTaskByTtl.values().iterator();
        while (refreshTaskItr.hasNext()) {
            final TimerTask refreshTask = refreshTaskItr.next();
            refreshTask.cancel();
            refreshTaskItr.remove();
        }
    }

    /**
     * A null or empty value drops the field from periodic refresh; any other value is stored with
     * the given TTL, replacing its previous value and TTL. For example,
     * {"status":"away","note":""} with ttl 60 stores status under 60 and removes note.
     */
    private void mergeFields(final Map<String, String> fields, final Integer ttl) {
        synchronized (refreshPresentity) {
            for (final Map.Entry<String, String> entry : fields.entrySet()) {
                final String value = entry.getValue();
                if ((value == null) || value.isEmpty()) {
                    // this value is not refreshed
                    refreshPresentity.remove(entry.getKey());
                } else {
                    // this value is refreshed
                    refreshPresentity.put(entry.getKey(), new FieldConfig(value, ttl));
                }
            }
        }
    }


}

/*
 * Declares the presence operations: querying presentities by address, group or group id; setting,
 * refreshing and deleting the caller's own presentity; subscribing and unsubscribing by those same
 * three keys; and a recording switch. Every request returns nothing and reports its outcome to the
 * callback object passed with it. Presentity queries report through
 * PresenceGetPresentitiesCallbacks and the rest through PresenceGenericCallbacks.
 */
package com.quaroro.acisionsdk.presence;

import java.util.List;
import java.util.Map;

/**
 * Presence: query, set and subscribe to presentities of users, groups and group ids.
 */
public interface Presence {

    void getPresentities(List<String> addresses, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void getPresentitiesForGroups(List<String> groups, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void getPresentitiesForGroupIds(List<String> groupIds, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void getAllPresentities(List<String> addresses, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void getAllPresentitiesForGroups(List<String> groups, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void getAllPresentitiesForGroupIds(List<String> groupIds, List<String> fields, PresenceGetPresentitiesCallbacks callbacks);

    void setOwnPresentity(Map<String, String> fields, PresenceSetOptions options, PresenceGenericCallbacks callbacks);

    void deleteOwnPresentity(PresenceGenericCallbacks callbacks);

    void refreshOwnPresentity(Map<String, String> fields, PresenceSetOptions options, PresenceGenericCallbacks callbacks);

    /**
     * The callbacks here only report whether the subscription request succeeded. The presentity
     * updates themselves go to the PresenceCallbacks given to setCallbacks.
     */
    void subscribe(List<String> addresses, List<String> fields, PresenceGenericCallbacks callbacks);

    void subscribeToGroups(List<String> groups, List<String> fields, PresenceGenericCallbacks callbacks);

    void subscribeToGroupIds(List<String> groupIds, List<String> fields, PresenceGenericCallbacks callbacks);

    void unsubscribe(List<String> addresses, PresenceGenericCallbacks callbacks);

    void unsubscribeFromGroups(List<String> groups, PresenceGenericCallbacks callbacks);

    void unsubscribeFromGroupIds(List<String> groupIds, PresenceGenericCallbacks callbacks);

    void setCallbacks(PresenceCallbacks callbacks);

    void setRecording(boolean recording);

    boolean isRecording();
}

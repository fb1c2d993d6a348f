/*
 * Implements the SDK's group chat feature on top of a NetworkInterface for REST room calls and a
 * MessagingImpl for message and file traffic. Room create, update, leave and details calls,
 * archive queries and recording requests each become a request on a relative path. Their JSON
 * replies are parsed into the public group chat types and passed to the caller's callbacks through
 * Util.doCallback. Text and file sends, file accepts and archived file downloads go to the
 * messaging interface, whose callbacks are wrapped and re-raised with this object as source. init
 * must run first, because it supplies the messaging interface, the default domain and the REST
 * endpoints. Recording requests share one lock flag and one timer, and the timer keeps a refresh
 * task per recorded room until stop or disconnect.
 */
package com.quaroro.acisionsdk.messaging.groupchat.impl;

import android.net.Uri;
import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdk;
import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.impl.QuaroroSdkInterface;
import com.quaroro.acisionsdk.impl.InterfaceCallbacks;
import com.quaroro.acisionsdk.impl.NetworkCallbacks;
import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.NetworkInterfaceCallbacks;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingFileUpload;
import com.quaroro.acisionsdk.messaging.MessagingReceivedFileDetails;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChat;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomDetails;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomEvent;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomFileTransfer;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatArchivedRoomUpdate;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatCreateRoomCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileSendDetails;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileUpload;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGenericCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomEventsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetArchivedRoomsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatGetRoomDetailsCallbacks;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatMessageSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatReceivedMessage;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatSendCallbacks;
import com.quaroro.acisionsdk.messaging.impl.MessagingImpl;
import com.quaroro.acisionsdk.messaging.impl.MessagingReceivedFileDetailsImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the public GroupChat API and as a QuaroroSdkInterface whose lifecycle calls
 * (ready state, disconnect, credentials, network and background changes) are passed on to the
 * NetworkInterface given to the constructor.
 */
public class GroupChatImpl implements GroupChat, QuaroroSdkInterface {

    // Interface name and version
    public static final String IFACE_NAME = "groupchat";
    /**
     * Used as the key into the chat server config's restEndpoints object; when that object has no
     * entry under this key, init sets up networking without REST.
     */
    private static final String INTERFACE_VERSION = "1.3";

    /**
     * All room, recording and archive requests go through this object as relative paths such as
     * rooms/create, so the base address and credentials live in its configuration rather than
     * here.
     */
    private final NetworkInterface netIf;
    /**
     * Taken from the interfaces map in init under the key "messaging". It stays null until then,
     * so the send, file and abort methods check it before use and only log a warning when it is
     * missing.
     */
    private MessagingImpl messaging;

    /**
     * Read from the server config in init and given to Util.fixDestinations with member lists, so
     * member addresses in create and update requests are adjusted against this domain before they
     * are sent.
     */
    private String defaultDomain;

    private static final String TAG = "ASDK-GroupChat";

    /**
     * Milliseconds a recording request waits in recordingLock for an earlier start, stop or
     * refresh to release the flag, here 15000 ms or fifteen seconds.
     */
    private static final int RECORDING_REQUEST_WAIT = 15000;

    /**
     * Compared with equalsIgnoreCase in handleGroupChatRoomEvent, so an event value that differs
     * only in letter case is still recognised.
     */
    private static final String EVENT_ADDED_TO_CHAT_ROOM = "addedToChatRoom";
    private static final String EVENT_CHAT_ROOM_UPDATED = "chatRoomUpdated";

    /**
     * Sets up the recording state that later calls share. The Timer is created as a daemon (second
     * argument true), so its thread does not keep the process alive. A Timer runs its tasks one at
     * a time on a single thread, so queued start, stop and refresh tasks never run at the same
     * moment. Their network replies arrive later on other threads, and that is why the
     * recordingLocked flag is still needed.
     */
    public GroupChatImpl(NetworkInterface netif) {
        this.netIf = netif;
        recordingSync = new Object();
        recordingLocked = false;
        recordingRefreshTimer = new Timer("ASDK-GroupChat-RecordingRefresh", true);
        recordingRefreshTasks = new HashMap<String, TimerTask>();
    }

    /**
     * Wires this interface into the SDK. It takes the messaging interface and the initial network
     * status, reads defaultDomain, then looks for
     * interfaces.chat.restEndpoints[INTERFACE_VERSION]. For example, a config holding
     * {"interfaces":{"chat":{"restEndpoints":{"1.3":{...}}}}} gives a non-null endpoints value and
     * so REST mode. A config without the chat block leaves endpoints null and REST off.
     */
    @Override
    public void init(final Map<String, QuaroroSdkInterface> interfaces,
                     final QuaroroSdkConfiguration conf, final JSONObject serverConfig,
                     QuaroroSdk.NetworkStatus initialNetworkStatus, final InterfaceCallbacks callbacks) {
        // The cast assumes the "messaging" entry is a MessagingImpl; if the key is absent,
        // messaging stays null and later sends only log.
        messaging = (MessagingImpl) interfaces.get("messaging");
        netIf.setNetworkStatus(initialNetworkStatus);

        // opt returns null when the key is absent, which leaves defaultDomain null for
        // fixDestinations; a value of another JSON type would make this cast throw
        // ClassCastException.
        defaultDomain = (String) serverConfig.opt("defaultDomain");

        JSONObject interfacesConfig = serverConfig.optJSONObject("interfaces");
        Object endpoints = null;
        if (interfacesConfig != null) {
            JSONObject chatServerConfig = interfacesConfig.optJSONObject("chat");
            if (chatServerConfig != null && chatServerConfig.optJSONObject("restEndpoints") != null) {
                // Each optJSONObject step returns null rather than throwing when a key is missing
                // or of the wrong type, so a partial config simply ends with endpoints left null.
                endpoints = chatServerConfig.optJSONObject("restEndpoints").opt(INTERFACE_VERSION);
            }
        }
        // REST use is chosen only by whether an endpoints value exists for this version, not by
        // its content.
        boolean useREST = endpoints != null;

        Log.d(TAG, "configureNetworking");
        // Readiness, errors and disconnects from the network layer are passed straight to the
        // SDK's InterfaceCallbacks; this interface adds no state of its own to them.
        netIf.configureNetworking(conf, serverConfig, null, useREST, null,
                                  endpoints, new NetworkInterfaceCallbacks() {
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

                // This interface issues REST requests only, so changes in the WAMP connection need
                // no action here.
                @Override
                public void onWampConnected() {
                    // Nothing to do
                }

                @Override
                public void onWampDisconnected() {
                    // Nothing to do
                }
            });

    }

    // Utility methods for common success/error callbacks
    private void doGenericCallbackSuccess(final GroupChatGenericCallbacks callback) {
        // A null callback means the caller asked for no notification, so nothing is posted;
        // otherwise onSuccess runs through Util.doCallback with this object as source.
        if (callback != null) {
            Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(GroupChatImpl.this);
                    }
                });
        }
    }

    /**
     * Same null rule as the success helper; cause and message are passed through unchanged,
     * whether they come from the network layer or from a local value such as "InvalidData".
     */
    private void doGenericCallbackError(final GroupChatGenericCallbacks callback,
                                        final String cause, final String message) {
        if (callback != null) {
            Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(GroupChatImpl.this, cause, message);
                    }
                });
        }
    }

    // ------------------------- Chat Rooms ------------------------------------------

    @Override
    public void createAdHocChatRoom(String subject, List<String> members,
                            final GroupChatCreateRoomCallbacks callbacks) {
        // Checks run in order: a null members list or null callbacks throws NullPointerException
        // before emptiness is tested, and an empty list throws IllegalArgumentException, so an ad
        // hoc room always starts with at least one named member.
        if (members == null || callbacks == null) {
            throw new NullPointerException("Members and callbacks may not be null.");
        } else if (members.isEmpty()) {
            throw new IllegalArgumentException("Members may not be empty.");
        }
        // A null groupId selects the members branch in createChatRoomInternal.
        createChatRoomInternal(subject, null, members, callbacks);
    }

    /**
     * A shared group room is defined by its groupId alone; no member list is sent, and the subject
     * may be null.
     */
    @Override
    public void createChatRoomForSharedGroup(String groupId, String subject,
                            final GroupChatCreateRoomCallbacks callbacks) {
        if (groupId == null || callbacks == null) {
            throw new NullPointerException("GroupId and callbacks may not be null.");
        }
        createChatRoomInternal(subject, groupId, null, callbacks);
    }

    /**
     * Builds the create request and posts it. The subject is optional, and groupId takes
     * precedence over members, so a request carries at most one of the two. Callbacks must be
     * non-null, because both the error path and the network callbacks call them without a check,
     * and both public entry points make sure of this.
     */
    private void createChatRoomInternal(String subject, String groupId, List<String> members,
                            final GroupChatCreateRoomCallbacks callbacks) {
        JSONObject req = new JSONObject();
        try {
            if (subject != null) {
                req.put("subject", subject);
            }
            if (groupId != null) {
                req.put("groupId", groupId);
            } else if (members != null) {
                // Member addresses are passed through Util.fixDestinations with the default domain
                // before being put into a JSON array.
                req.put("members", new JSONArray(Util.fixDestinations(members, defaultDomain)));
            }
        } catch (JSONException e) {
            // A formatting failure is reported as "InvalidData" with the exception text, and the
            // return keeps an incomplete request from reaching the network.
            Log.e(TAG, "createChatRoom failed to format message", e);
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onGroupChatCreateRoomError(GroupChatImpl.this,
                                                         "InvalidData", e.getMessage());
                }
            });
            return;
        }

        // The reply is expected to be a JSON object carrying the new roomId; network failures
        // arrive in onSendError with the server's cause and message.
        netIf.sendRequestToPath("rooms/create", req, "POST", new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    // A reply that is not a JSON object is treated as an empty object, so
                    // optString returns an empty string and the callback receives "" as the room
                    // id instead of failing.
                    JSONObject rspObj = new JSONObject();
                    if (response instanceof JSONObject) {
                        rspObj = (JSONObject) response;
                    }
                    Log.d(TAG, "Create chat room success");
                    final String roomId = rspObj.optString("roomId");
                    Util.doCallback(TAG, new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onGroupChatRoomCreated(GroupChatImpl.this, roomId);
                            }
                        });
                }

                @Override
                public void onSendError(final String cause, final String message) {
                    Log.w(TAG, "Create chat room failed (" + cause + ", " + message + ")");
                    Util.doCallback(TAG, new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onGroupChatCreateRoomError(GroupChatImpl.this,
                                    cause, message);
                            }
                        });
                }
        });
    }

    /**
     * Checks roomId first, null and then empty. When subject is null, additionalMembers must be a
     * non-empty list; when subject is given, the member list is not checked at all. For example,
     * subject "Team" with members null sends only the subject, while subject null with an empty
     * list throws IllegalArgumentException.
     */
    @Override
    public void updateAdHocChatRoom(String roomId, String subject,
                            List<String> additionalMembers,
                            final GroupChatGenericCallbacks callbacks) {
        if (roomId == null) {
            throw new NullPointerException("RoomId may not be null");
        } else if (roomId.isEmpty()) {
            throw new IllegalArgumentException("RoomId may not be empty");
        } else if (subject == null) {
            if (additionalMembers == null) {
                throw new NullPointerException("Subject and additionalMembers may not both be null");
            } else if (additionalMembers.isEmpty()) {
                throw new IllegalArgumentException("AdditionalMembers may not be empty");
            }
        }
        updateChatRoomInternal(roomId, subject, additionalMembers, callbacks);
    }

    /**
     * A shared group room can only have its subject changed, so subject is required here and null
     * is passed for the member list.
     */
    @Override
    public void updateSharedGroupChatRoom(String roomId, String subject,
                            final GroupChatGenericCallbacks callbacks) {
        if (roomId == null) {
            throw new NullPointerException("RoomId may not be null");
        } else if (roomId.isEmpty()) {
            throw new IllegalArgumentException("RoomId may not be empty");
        } else if (subject == null) {
            throw new NullPointerException("Subject may not be null");
        }
        updateChatRoomInternal(roomId, subject, null, callbacks);
    }

    /**
     * Posts to rooms/<roomId>/update with just the fields that are non-null. Callbacks may be
     * null, because every outcome goes through the generic helpers, which skip a null callback.
     */
    private void updateChatRoomInternal(String roomId, String subject,
                            List<String> additionalMembers,
                            final GroupChatGenericCallbacks callbacks) {
        JSONObject req = new JSONObject();
        try {
            if (subject != null) {
                req.put("subject", subject);
            }
            if (additionalMembers != null) {
                // New members get the same default-domain handling as on create.
                req.put("additionalMembers", new JSONArray(Util.fixDestinations(
                                                           additionalMembers, defaultDomain)));
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateChatRoom failed to format message", e);
            doGenericCallbackError(callbacks, "InvalidData", e.getMessage());
            return;
        }

        // The room id goes into the path as given; a successful reply's body is ignored, and only
        // success or failure is reported.
        netIf.sendRequestToPath(String.format("rooms/%s/update", roomId), req, "POST",
                                new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    Log.d(TAG, "Update chat room success");
                    doGenericCallbackSuccess(callbacks);
                }

                @Override
                public void onSendError(String cause, String message) {
                    Log.w(TAG, "Update chat room failed (" + cause + ", " + message + ")");
                    doGenericCallbackError(callbacks, cause, message);
                }
        });
    }

    /**
     * Asks the server to remove the current user from the room; the request has no body, and
     * callbacks may be null because only the generic helpers are used.
     */
    @Override
    public void leaveAdHocChatRoom(String roomId,
                            final GroupChatGenericCallbacks callbacks) {
        if (roomId == null) {
            throw new NullPointerException("RoomId may not both be null");
        } else if (roomId.isEmpty()) {
            throw new IllegalArgumentException("RoomId may not be empty");
        }

        netIf.sendRequestToPath(String.format("rooms/%s/removeSelf", roomId), null, "POST",
                                new NetworkCallbacks() {
                @Override
                public void onSendSuccess(Object response) {
                    Log.d(TAG, "Leave chat room success");
                    doGenericCallbackSuccess(callbacks);
                }

                @Override
                public void onSendError(String cause, String message) {
                    Log.w(TAG, "Leave chat room failed (" + cause + ", " + message + ")");
                    doGenericCallbackError(callbacks, cause, message);
                }
        });
    }

    /**
     * Fetches rooms/<roomId> and turns the reply into subject, room type, members and groupId for
     * the callback. Callbacks must be non-null, because both outcomes call them directly.
     */
    @Override
    public void getChatRoomDetails(String roomId, final GroupChatGetRoomDetailsCallbacks callbacks) {
        if (roomId == null || callbacks == null) {
            throw new NullPointerException("RoomId and callbacks may not be null");
        } else if (roomId.isEmpty()) {
            throw new IllegalArgumentException("RoomId may not be empty");
        }

        netIf.sendRequestToPath(String.format("rooms/%s", roomId), null, "GET",
                                new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object response) {
                // As elsewhere, a reply that is not an object is handled as an empty object, so
                // the result becomes an ad hoc room with null subject and an empty member list.
                JSONObject rspObj = new JSONObject();
                if (response instanceof JSONObject) {
                    rspObj = (JSONObject) response;
                }

                // isNull is true for both a missing key and a JSON null, so either gives a Java
                // null rather than the text "null".
                String subject = rspObj.isNull("subject") ?
                    null :rspObj.optString("subject", null);

                String groupId = rspObj.isNull("groupId") ?
                    null :rspObj.optString("groupId", null);

                List<String> members = null;
                ChatRoomType type;
                // The room type depends only on whether groupId is present. Shared group rooms
                // report members as null, while ad hoc rooms always get a list, which is empty
                // when the reply has no members array.
                if (groupId != null) {
                    type = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
                } else {
                    type = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                    JSONArray membersJSON = rspObj.optJSONArray("members");
                    members = new ArrayList<String>();
                    if (membersJSON != null) {
                        for (int i = 0; i < membersJSON.length(); ++i) {
                            members.add(membersJSON.optString(i));
                        }
                    }
                }

                Log.d(TAG, "Get chat room details success");
                // Final copies let the Runnable capture the values computed above.
                final String finalSubject = subject;
                final ChatRoomType finalRoomType = type;
                final List<String> finalMembers = members;
                final String finalGroupId = groupId;
                Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onGroupChatGetRoomDetailsSuccess(
                                GroupChatImpl.this, roomId, finalSubject, finalRoomType,
                                finalMembers, finalGroupId);
                        }
                    });
            }

            @Override
            public void onSendError(final String cause, final String message) {
                Log.w(TAG, "Get chat room details failed (" + cause + ", " + message + ")");
                Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onGroupChatGetRoomDetailsError(GroupChatImpl.this, cause, message);
                        }
                    });
            }
        });
    }

// ------------------------ Callbacks -----------------------------------------

    public GroupChatCallbacks groupChatCallbacks;

    /**
     * Replaces any earlier listener. Room events, messages and file offers that arrive while this
     * is null are logged or dropped, not queued.
     */
    @Override
    public void setCallbacks(final GroupChatCallbacks callbacks) {
        this.groupChatCallbacks = callbacks;
    }

    // ------------------------ Sending Messages ----------------------------------

    @Override
    public void sendToChatRoom(String chatRoomId, String message) {
        // The shorter overloads fill in null options and null callbacks and end at the
        // four-argument form.
        sendToChatRoom(chatRoomId, message, null);
    }

    @Override
    public void sendToChatRoom(String chatRoomId, String message,
                               GroupChatMessageSendOptions options) {
        sendToChatRoom(chatRoomId, message, options, null);
    }

    /**
     * Sends a text message to the whole room by passing a null destination to messaging. If the
     * messaging interface is missing or not ready, it only logs a warning, and the callbacks are
     * never invoked.
     */
    @Override
    public void sendToChatRoom(String chatRoomId, String message,
                               GroupChatMessageSendOptions options,
                               GroupChatSendCallbacks callbacks) {
        if (messaging == null || !messaging.isReady()) {
            Log.w(TAG, "Attempt to send group chat message with no messaging interface");
        } else {
            // The adapter turns a null callbacks argument into a default instance and re-posts
            // acknowledgement and error events under this object's identity.
            messaging.sendToChatRoom(chatRoomId, null, message, options, new GroupChatSendCallbackAdapter(callbacks));
        }
    }

    @Override
    public void sendPrivatelyToChatRoomMember(String chatRoomId, String destination, String message) {
        sendPrivatelyToChatRoomMember(chatRoomId, destination, message, null);
    }

    @Override
    public void sendPrivatelyToChatRoomMember(String chatRoomId, String destination, String message,
                                              GroupChatMessageSendOptions options) {
        sendPrivatelyToChatRoomMember(chatRoomId, destination, message, options, null);
    }

    /**
     * Same path as the room send, but the destination names one member, so messaging delivers the
     * message privately within the room.
     */
    @Override
    public void sendPrivatelyToChatRoomMember(String chatRoomId, String destination, String message,
                                              GroupChatMessageSendOptions options,
                                              GroupChatSendCallbacks callbacks) {
        if (messaging == null || !messaging.isReady()) {
            Log.w(TAG, "Attempt to send group chat message with no messaging interface");
        } else {
            messaging.sendToChatRoom(chatRoomId, destination, message, options, new GroupChatSendCallbackAdapter(callbacks));
        }
    }

    @Override
    public void replyToChatRoom(GroupChatReceivedMessage originalMessage, String message) {
        replyToChatRoom(originalMessage, message, null);
    }

    @Override
    public void replyToChatRoom(GroupChatReceivedMessage originalMessage, String message,
                                GroupChatMessageSendOptions options) {
        replyToChatRoom(originalMessage, message, options, null);

    }

    /**
     * A room-wide reply goes to the room the original message belongs to; originalMessage must be
     * non-null, because its room id is read at once.
     */
    @Override
    public void replyToChatRoom(GroupChatReceivedMessage originalMessage, String message,
                                GroupChatMessageSendOptions options,
                                GroupChatSendCallbacks callbacks) {
        sendToChatRoom(originalMessage.getRoomId(), message, options, callbacks);
    }

    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage originalMessage, String message) {
        replyPrivatelyToSender(originalMessage, message, null);
    }

    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage originalMessage,
                                       String message, GroupChatMessageSendOptions options) {
        replyPrivatelyToSender(originalMessage, message, options, null);
    }

    /**
     * A private reply goes to the original sender (getFrom) inside the same room, through the
     * private send path.
     */
    @Override
    public void replyPrivatelyToSender(GroupChatReceivedMessage originalMessage,
                                       String message, GroupChatMessageSendOptions options,
                                       GroupChatSendCallbacks callbacks) {
        sendPrivatelyToChatRoomMember(originalMessage.getRoomId(),
                                      originalMessage.getFrom(), message, options, callbacks);
    }

    // ---------------------------------- File Transfer ---------------------------------

    @Override
    public GroupChatFileUpload sendFileToChatRoom(String chatRoomId, GroupChatFileSendDetails file) {
        return sendFileToChatRoom(chatRoomId, file, null);
    }

    /**
     * Starts a file upload to the room and returns a handle that wraps the messaging upload. It
     * returns null when the messaging interface is missing, and in that case it only checks for
     * null and does not check readiness. Each messaging event is re-posted to the group chat
     * callbacks with this object as source, and every event is skipped when callbacks is null.
     */
    @Override
    public GroupChatFileUpload sendFileToChatRoom(String chatRoomId, GroupChatFileSendDetails file,
                                                  final GroupChatSendCallbacks callbacks) {

        GroupChatFileUploadImpl ret = null;

        if (messaging == null) {
            Log.w(TAG, "Attempt to send group chat file with no messaging interface");
        } else {
            // A null destination addresses the whole room, as in the text send path.
            MessagingFileUpload upload = messaging.sendFileToChatRoom(chatRoomId, null, file, new MessagingSendCallbacks() {
                    @Override
                    public void onMessagingError(Messaging messaging, final String cause, final String message) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatError(GroupChatImpl.this, cause, message);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileUploadProgress(Messaging messaging, final Integer fileSizeBytes, final Integer bytesSent) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileUploadProgress(GroupChatImpl.this,
                                                                                fileSizeBytes,
                                                                                bytesSent);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileAccepted(Messaging messaging, final String destination) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileAccepted(GroupChatImpl.this,
                                                                          destination);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileRejected(Messaging messaging, final String destination) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileRejected(GroupChatImpl.this,
                                                                          destination);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileDownloaded(Messaging messaging, final String destination) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileDownloaded(GroupChatImpl.this,
                                                                            destination);
                                    }
                                });
                        }
                    }
                });

            // Any control the caller exercises on the upload goes through this wrapper to the
            // messaging-level upload object.
            ret = new GroupChatFileUploadImpl(upload);
        }

        return ret;
    }

    /**
     * Passes the accept or reject decision for an offered file to messaging, together with the
     * target file and the unwrapped messaging details. The same group chat details object that
     * came in is handed back on completion, so callers can match downloads to offers. Every event
     * is skipped when callbacks is null.
     */
    public void acceptFile(final GroupChatReceivedFileDetailsImpl details, Boolean accept,
                           final GroupChatFileDownloadCallbacks callbacks, File file) {
        if (messaging == null) {
            Log.w(TAG, "Attempt to accept group chat file with no messaging interface");
        } else {
            messaging.acceptFile(details.getMessagingFileDetails(), accept,
                                 new MessagingFileDownloadCallbacks() {
                    @Override
                    public void onMessagingFileDownloaded(Messaging messaging,
                                                          MessagingReceivedFileDetails receivedDetails,
                                                          final File file) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileDownloaded(GroupChatImpl.this,
                                                                            details,
                                                                            file);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileDownloadError(Messaging messaging,
                                                             final String cause,
                                                             final String message) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileDownloadError(GroupChatImpl.this,
                                                                               cause,
                                                                               message);
                                    }
                                });
                        }
                    }

                    @Override
                    public void onMessagingFileDownloadProgress(Messaging messaging,
                                                                final Integer fileSizeBytes,
                                                                final Integer bytesReceived) {
                        if (callbacks != null) {
                            Util.doCallback(TAG, new Runnable() {
                                    @Override
                                    public void run() {
                                        callbacks.onGroupChatFileDownloadProgress(GroupChatImpl.this,
                                                                                  fileSizeBytes,
                                                                                  bytesReceived);
                                    }
                                });
                        }
                    }
                },
                file);
        }
    }

    /**
     * Cancels an in-progress incoming file through messaging, using the messaging-level details
     * held inside the group chat wrapper.
     */
    void abortReceivingFile(GroupChatReceivedFileDetailsImpl receiver) {
        Log.d(TAG, "Receiver aborted file");
        if (messaging == null) {
            Log.w(TAG, "Attempt to abort receiving group chat file with no messaging interface");
        } else {
            messaging.abortReceivingFile(receiver.getMessagingFileDetails());
        }
    }

    // ---------------------------------- Message recording ---------------------------------

    final Object recordingSync;
    /**
     * True while one recording request (start, stop or refresh) is waiting for its reply. It is
     * only changed under recordingSync, and the waiting is done with wait and notifyAll on that
     * object.
     */
    volatile boolean recordingLocked;
    /**
     * A single daemon timer thread that runs the start and stop tasks and each room's periodic
     * refresh task; disconnect cancels it for good.
     */
    public Timer recordingRefreshTimer;
    /**
     * Maps a room id to its periodic refresh task; a room has at most one entry, and every read
     * and write happens under synchronized on this map.
     */
    final Map<String, TimerTask> recordingRefreshTasks;

    /**
     * Sends rooms/<roomId>/startRecording from the timer thread (delay 0), so that waiting for the
     * recording lock never blocks the caller. The lock stays taken from before the request until
     * the reply has been handled. On success, the reply's refreshDelay starts a periodic refresh
     * for the room. An empty id throws NullPointerException, just like a null id.
     */
    @Override
    public void startRecordingChatRoom(final String roomId, final GroupChatGenericCallbacks callback) {
        if (roomId == null || roomId.isEmpty()) {
            throw new NullPointerException("Must specify the room ID.");
        }

        recordingRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // recordingLock returns false only when the timer thread is interrupted while
                    // waiting, and that case is reported as an "InterruptedException" error
                    // without sending anything.
                    if (!recordingLock()) {
                        doGenericCallbackError(callback, "InterruptedException", "Interrupted while waiting to send recording request");
                        return;
                    }

                    // Uri.encode percent-escapes the room id so that characters such as '/' or
                    // spaces cannot change the request path.
                    netIf.sendRequestToPath(String.format("rooms/%s/startRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                            @Override
                            public void onSendSuccess(Object result) {
                                boolean callSuccess = false;
                                try {
                                    if (result instanceof JSONObject) {
                                        JSONObject rsp = (JSONObject) result;
                                        // refreshDelay is read in seconds. getInt throws
                                        // JSONException when it is missing or not numeric, and the
                                        // catch below turns that into an error callback instead of
                                        // a success.
                                        int refreshDelay = rsp.getInt("refreshDelay");
                                        startRecordingRefresh(roomId, refreshDelay);
                                        callSuccess = true;
                                    } else {
                                        throw new JSONException("Response is not an object");
                                    }
                                } catch (JSONException e) {
                                    // If we couldn't decode the response then consider it a failure
                                    Log.e(TAG, String.format("Recording room %s: error decoding response", roomId), e);
                                    doGenericCallbackError(callback, "JSONException", e.getMessage());
                                } finally {
                                    // The finally block releases the lock even when
                                    // startRecordingRefresh throws something other than
                                    // JSONException, so later recording requests do not have to
                                    // wait out the full timeout.
                                    recordingUnlock();
                                }
                                // The success callback is posted only after the lock has been
                                // released, so it reports a start whose refresh timer is already
                                // scheduled.
                                if (callSuccess) {
                                    Log.d(TAG, String.format("Recording room %s: started", roomId));
                                    doGenericCallbackSuccess(callback);
                                }
                            }

                            @Override
                            public void onSendError(String cause, String message) {
                                // On failure no refresh timer is created, so a room that failed to
                                // start is never refreshed.
                                recordingUnlock();
                                doGenericCallbackError(callback, cause, message);
                            }
                    });
                }
        }, 0);
    }

    /**
     * Sends rooms/<roomId>/stopRecording on the timer thread, following the same lock rules as the
     * start. The room's refresh task is removed whatever the reply, so a failed stop still ends
     * the periodic start requests from this client.
     */
    @Override
    public void stopRecordingChatRoom(final String roomId, final GroupChatGenericCallbacks callback) {
        if (roomId == null || roomId.isEmpty()) {
            throw new NullPointerException("Must specify the room ID.");
        }

        recordingRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!recordingLock()) {
                        doGenericCallbackError(callback, "InterruptedException", "Interrupted while waiting to send recording request");
                        return;
                    }

                    netIf.sendRequestToPath(String.format("rooms/%s/stopRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                            @Override
                            public void onSendSuccess(Object result) {
                                // stopRecordingRefresh runs inside try/finally so that the lock is
                                // released even if the cancel step throws.
                                try {
                                    // Always stop the refresh
                                    stopRecordingRefresh(roomId);
                                } finally {
                                    recordingUnlock();
                                }
                                Log.d(TAG, String.format("Recording room %s: stopped", roomId));
                                doGenericCallbackSuccess(callback);
                            }

                            @Override
                            public void onSendError(String cause, String message) {
                                try {
                                    // Always stop the refresh, even if the request failed
                                    stopRecordingRefresh(roomId);
                                } finally {
                                    recordingUnlock();
                                }
                                doGenericCallbackError(callback, cause, message);
                            }
                    });
                }
        }, 0);
    }

    /**
     * Acquires the recording flag. If it is already set, the caller waits once on recordingSync
     * for up to RECORDING_REQUEST_WAIT ms, woken by recordingUnlock's notifyAll. After that
     * wake-up or timeout the flag is taken anyway. For example, a refresh queued while a start is
     * pending proceeds as soon as the start's reply unlocks, or after 15 s at the latest. It
     * returns false only when interrupted, and then the flag is left untouched.
     */
    boolean recordingLock() {
        synchronized(recordingSync) {
            if (recordingLocked) {
                // Let the current operation complete
                try {
                    recordingSync.wait(RECORDING_REQUEST_WAIT);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            recordingLocked = true;
        }
        return true;
    }

    /**
     * Clears the flag and wakes every thread waiting in recordingLock; each request path calls
     * this exactly once per successful recordingLock, in its reply handler or in its early-exit
     * branch.
     */
    void recordingUnlock() {
        synchronized(recordingSync) {
            recordingLocked = false;
            recordingSync.notifyAll();
        }
    }

    /**
     * Schedules a repeating start request for a room so the server keeps recording it. The period
     * is the server's refreshDelay converted to milliseconds with a long multiply, so 3600 s
     * becomes 3,600,000 ms without int overflow. A non-positive value makes Timer.schedule throw
     * IllegalArgumentException, which then reaches the caller's reply handler.
     */
    private void startRecordingRefresh(final String roomId, int refreshDelaySecs) {
        long refreshDelay = refreshDelaySecs * 1000L;
        synchronized(recordingRefreshTasks) {
            // A second start for a room that is already refreshing keeps the existing task and its
            // original period, and ignores the new delay.
            if (recordingRefreshTasks.containsKey(roomId)) {
                // Already refreshing this room, do nothing
                Log.d(TAG, String.format("Recording room %s: refresh timer already exists", roomId));
                return;
            }
            // Start a new refresh task for the room
            TimerTask task = new TimerTask() {
                // TimerTask.cancel stops future runs, but a run that has already started may be
                // blocked in recordingLock. This flag lets that run notice the cancel once it
                // holds the lock and skip its request.
                private volatile boolean cancelled = false;

                @Override
                public boolean cancel() {
                    cancelled = true;
                    return super.cancel();
                }

                @Override
                public void run() {
                    // An interrupted wait skips only this refresh; the task remains scheduled and
                    // tries again after the next period.
                    if (!recordingLock()) {
                        // Interrupted while waiting for the lock; skip this refresh
                        return;
                    }
                    // Skip the request if the task has been cancelled
                    if (cancelled) {
                        // The lock has to be released before returning here, because it was
                        // acquired above and no network reply will release it.
                        Log.d(TAG, String.format("Recording room %s: refreshing cancelled", roomId));
                        recordingUnlock();
                        return;
                    }
                    // Refresh replies only release the lock; a failed refresh is logged, does not
                    // end recording, and reaches no app callback.
                    Log.d(TAG, String.format("Recording room %s: refreshing...", roomId));
                    // Issue another start request for the room
                    netIf.sendRequestToPath(String.format("rooms/%s/startRecording", Uri.encode(roomId)), null, "POST", new NetworkCallbacks() {
                            @Override
                            public void onSendSuccess(Object result) {
                                // We don't need to do anything if it succeeds
                                recordingUnlock();
                                Log.d(TAG, String.format("Recording room %s: refresh succeeded", roomId));
                            }

                            @Override
                            public void onSendError(String cause, String message) {
                                // Log any errors, but we can't recover from this here
                                recordingUnlock();
                                Log.w(TAG, String.format("Recording room %s: refresh failed due to %s (%s)", roomId, cause, message));
                            }
                    });
                }
            };
            // The first refresh runs one full period after the start succeeds and then repeats at
            // that interval; for example, refreshDelay 60 sends a new start request every 60
            // seconds.
            recordingRefreshTimer.schedule(task, refreshDelay, refreshDelay);
            // The task is registered inside the same synchronized block as the containsKey check,
            // so two concurrent starts for one room cannot both schedule a task.
            recordingRefreshTasks.put(roomId, task);
            Log.d(TAG, String.format("Recording room %s: enabled refresh timer with %sms period", roomId, refreshDelay));
        }
    }

    /**
     * Removes the room's refresh task and cancels it; a room with no task is a no-op, so a
     * repeated stop does no harm.
     */
    void stopRecordingRefresh(final String roomId) {
        synchronized(recordingRefreshTasks) {
            TimerTask task = recordingRefreshTasks.remove(roomId);
            if (task != null) {
                Log.d(TAG, String.format("Recording room %s: cancelling refresh timer", roomId));
                task.cancel();
            }
        }
    }

    /**
     * Drops every refresh task and cancels the whole timer, which also discards queued start and
     * stop tasks. Once a Timer is cancelled it rejects new tasks with IllegalStateException, so
     * recording requests made on this instance after disconnect throw from schedule.
     */
    private void cancelAllRecordingRefreshTasks() {
        synchronized(recordingRefreshTasks) {
            // Remove all active timer tasks
            recordingRefreshTasks.clear();
            // This prevents any pending TimerTasks from running
            recordingRefreshTimer.cancel();
        }
    }

// ---------------------------- Event Handling --------------------------------------

    public void handleGroupChatRoomEvent(JSONObject content) {
        // optString returns an empty string when "event" is missing, so such a message falls into
        // the unknown-event branch.
        String event = content.optString("event");

        if (groupChatCallbacks == null) {
            Log.w(TAG, "Received chat room event, but no callbacks set");
        } else if(!EVENT_ADDED_TO_CHAT_ROOM.equalsIgnoreCase(event) &&
                  !EVENT_CHAT_ROOM_UPDATED.equalsIgnoreCase(event)) {
            Log.w(TAG, "Received unknown chat room event - " + event);
        } else {
            final String roomId = content.optString("roomId");
            // An event without a room id is logged and dropped, because the callbacks need one.
            if (roomId.isEmpty()) {
                Log.w(TAG, "Received invalid chat room event message");
            } else {
                // Missing and JSON-null subject or groupId both become Java null.
                String subjectTemp = content.isNull("subject") ?
                    null :content.optString("subject", null);
                JSONArray memberArray = content.optJSONArray("members"); 
                List<String> membersTemp = null;
                ChatRoomType typeTemp = null;

                String groupIdTemp = content.isNull("groupId") ?
                    null : content.optString("groupId", null);
                // As with room details, a present groupId marks a shared group room, and its
                // members stay null.
                if (groupIdTemp != null) {
                    typeTemp = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
                } else {
                    typeTemp = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                    // Unlike getChatRoomDetails, an ad hoc event without a members array reports
                    // members as null, not as an empty list.
                    if (memberArray != null) {
                        membersTemp = new ArrayList<String>();
                        for(int i = 0; i < memberArray.length(); i++) {
                           membersTemp.add(memberArray.optString(i));
                        }
                    }
                }

                // Only the two known names reach here, and each gets its own callback carrying the
                // same parsed fields.
                if (EVENT_ADDED_TO_CHAT_ROOM.equalsIgnoreCase(event)) {
                    Log.d(TAG, "Added to chat room " + roomId + " (subject " + subjectTemp + ")");
                    final String subject = subjectTemp;
                    final ChatRoomType type = typeTemp;
                    final List<String> members = membersTemp;
                    final String groupId = groupIdTemp;
                    Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            groupChatCallbacks.onAddedToChatRoom(GroupChatImpl.this, roomId,
                                subject, type, members, groupId);
                        }
                    });
                } else if(EVENT_CHAT_ROOM_UPDATED.equalsIgnoreCase(event)) {
                    Log.d(TAG, "Chat room updated " + roomId + " (subject " + subjectTemp + ")");
                    final String subject = subjectTemp;
                    final ChatRoomType type = typeTemp;
                    final List<String> members = membersTemp;
                    final String groupId = groupIdTemp;
                    Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            groupChatCallbacks.onChatRoomUpdated(GroupChatImpl.this, roomId,
                                subject, type, members, groupId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Raises a received room message to the app. A null toChatRoomId means the message was sent to
     * the whole room, which is then taken from senderChatRoomId and flagged true. Otherwise it was
     * sent privately within toChatRoomId and flagged false. Messages are dropped with a warning
     * when no callbacks are set.
     */
    public void handleChatRoomMessage(String toChatRoomId, String senderChatRoomId, String from,
                                String typingIndicatorDevice, final String content,
                                String contentType, String msgid, Long submitted) {
        if (groupChatCallbacks == null) {
            Log.w(TAG, "Received group chat message with no callbacks set");
        } else if(toChatRoomId == null) {
            // Group message to the room!
            final String chatRoomId = senderChatRoomId;
            final GroupChatReceivedMessage message =
                    new GroupChatReceivedMessage(senderChatRoomId, content,
                                                 from, typingIndicatorDevice,
                                                 contentType, true, msgid, submitted);
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    groupChatCallbacks.onMessageReceived(GroupChatImpl.this, chatRoomId, message);
                }
            });
        } else {
            // Private message to just one user, but it's a group message still
            final GroupChatReceivedMessage message =
                    new GroupChatReceivedMessage(toChatRoomId, content,
                                                 from, typingIndicatorDevice,
                                                 contentType, false, msgid, submitted);
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    groupChatCallbacks.onMessageReceived(GroupChatImpl.this, toChatRoomId, message);
                }
            });
        }
    }

    public void handleFileAvailable(String toChatRoomId, String senderChatRoomId, String from,
                                    final MessagingReceivedFileDetailsImpl receivedDetails) {
        if (groupChatCallbacks != null) {
            // A file sent privately inside a room carries toChatRoomId, and a room-wide file
            // carries only senderChatRoomId; the first non-null of the two is the room. The
            // messaging details are wrapped with that room id so a later accept can find them.
            final String chatRoomId = toChatRoomId != null ? toChatRoomId : senderChatRoomId;
            Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        groupChatCallbacks.onFileAvailable(GroupChatImpl.this, chatRoomId,
                                            new GroupChatReceivedFileDetailsImpl(receivedDetails,
                                                                                 chatRoomId));
                    }
                });
        }
    }

// ---------------------------- Archive history -------------------------------------

    @Override
    public void getArchivedAdHocRooms(Date start, boolean direction,
            final GroupChatGetArchivedRoomsCallbacks callbacks) {
        if (callbacks == null) {
            throw new NullPointerException("callbacks may not be null.");
        }
        if (start == null) {
            start = new java.util.Date();
        }
        String directionString = direction ? "before" : "after";

        String url = "archiveRooms?start=" + start.getTime() + "&direction=" + directionString;

        getArchivedRoomsImpl(url, null, callbacks);
    }

    /**
     * Same query as the ad hoc listing, limited by the groupId query parameter, which is added to
     * the URL as given; both groupId and callbacks must be non-null.
     */
    @Override
    public void getArchivedSharedGroupRooms(String groupId, Date start,
            boolean direction, final GroupChatGetArchivedRoomsCallbacks callbacks) {
        if (callbacks == null) {
            throw new NullPointerException("callbacks may not be null.");
        }

        if (groupId == null) {
            throw new NullPointerException("groupId may not be null.");
        }

        if (start == null) {
            start = new java.util.Date();
        }
        String directionString = direction ? "before" : "after";

        String url = "archiveRooms?start=" + start.getTime() + "&direction=" +
            directionString + "&groupId=" + groupId;

        getArchivedRoomsImpl(url, null, callbacks);
    }


    /**
     * Fetches one page of archived rooms and reports it. If the reply includes a continuation
     * token, the next page is requested from this success handler, with "&token=<token>" added to
     * the same base url. Each page reaches the callback separately, and finish is true only on the
     * last one. An error on any page reports once and stops paging.
     */
    private void getArchivedRoomsImpl(final String url, String token,
                            final GroupChatGetArchivedRoomsCallbacks callbacks) {
        String suffix = "";
        if (token != null) {
            suffix = "&token=" + token;
        }

        netIf.sendRequestToPath(url + suffix, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object result) {
                JSONObject rspObj = new JSONObject();
                if (result instanceof JSONObject) {
                    rspObj = (JSONObject) result;
                }

                // A missing or JSON-null token marks the last page, and that is what sets finish
                // below.
                final String newToken = rspObj.isNull("token") ?
                    null :rspObj.optString("token");

                JSONArray roomsJSON = rspObj.optJSONArray("rooms");
                if (roomsJSON == null) {
                    // A reply without a rooms array is handled as an empty page, so the callback
                    // still fires with an empty list.
                    roomsJSON = new JSONArray();
                }
                int count = roomsJSON.length();
                List<GroupChatArchivedRoomDetails> rooms = new ArrayList<GroupChatArchivedRoomDetails>();
                for (int i = 0; i < count; ++i) {
                    JSONObject details = roomsJSON.optJSONObject(i);
                    String roomId = details.optString("roomId");
                    // created is epoch milliseconds; optLong gives 0 when it is absent, which
                    // becomes Date(0).
                    long created = details.optLong("created");
                    Date createdAsDate = new java.util.Date(created);
                    String creator = details.optString("creator");
                    String initialSubject = details.isNull("initialSubject") ?
                        null :details.optString("initialSubject", null);

                    JSONArray initialMembersJSON = details.optJSONArray("initialMembers");

                    String groupId = details.isNull("groupId") ?
                        null :details.optString("groupId", null);

                    List<String> initialMembers = null;
                    ChatRoomType type;
                    // Archived rooms use the same type rule: a groupId means a shared group room
                    // with null initial members, and otherwise an ad hoc room with a list that may
                    // be empty.
                    if (groupId != null) {
                        type = ChatRoomType.CHAT_ROOM_TYPE_SHARED_GROUP;
                    } else {
                        type = ChatRoomType.CHAT_ROOM_TYPE_AD_HOC;
                        initialMembers = new ArrayList<String>();
                        if (initialMembersJSON != null) {
                            for (int x = 0; x < initialMembersJSON.length(); x++) {
                                initialMembers.add(initialMembersJSON.optString(x));
                            }
                        }
                    }

                    rooms.add(new GroupChatArchivedRoomDetails(roomId,
                                     createdAsDate, creator,
                                     initialSubject, type, initialMembers, groupId));
                }

                Log.d(TAG, String.format("Get archived chat rooms succeeded - %s, received %d messages.", url, count));
                // finish is computed before the callback is posted so that the callback and the
                // decision to fetch another page agree.
                final boolean finish = newToken == null;
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onGroupChatGetArchivedRoomsResult(GroupChatImpl.this, rooms, finish);
                    }
                });
                // The next page is requested right after this page's callback is posted, so pages
                // reach the app in request order while the following request is in flight.
                if (!finish) {
                    getArchivedRoomsImpl(url, newToken, callbacks);
                }
            }

            @Override
            public void onSendError(final String cause, final String message) {
                Log.w(TAG, "Get archived chat rooms failed " + cause + ":" + message);
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onGroupChatGetArchivedRoomsError(GroupChatImpl.this, cause, message);
                    }
                });
            }
        }, true);
    }

    /**
     * Lists the update, message and file events in one archived room, from start (now when null)
     * in the chosen direction. It uses the same token paging as the room listing, and each event
     * is tagged with roomId. The room id is added to the path as given; roomId and callbacks must
     * be non-null.
     */
    @Override
    public void getArchivedRoomEvents(final String roomId, Date start, boolean direction,
            final GroupChatGetArchivedRoomEventsCallbacks callbacks) {
        if (roomId == null || callbacks == null) {
            throw new NullPointerException("roomID and callbacks may not be null.");
        }
        if (start == null) {
            start = new java.util.Date();
        }

        String directionString = direction ? "before" : "after";

        String url = "archiveRooms/" + roomId + "/history?start="
                + start.getTime() + "&direction=" + directionString;

        getArchivedRoomEventsImpl(url, null, callbacks, roomId);
    }

    /**
     * Parses one page of events. Each entry is read as an update if it has an "update" object,
     * otherwise as a message, otherwise as a file transfer; an entry with none of the three is
     * skipped. The logged count is the raw array length, which includes skipped entries.
     */
    private void getArchivedRoomEventsImpl(final String url, String token,
                            final GroupChatGetArchivedRoomEventsCallbacks callbacks,
                            final String roomId) {
        String suffix = "";
        if (token != null) {
            suffix = "&token=" + token;
        }

        netIf.sendRequestToPath(url + suffix, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object result) {
                JSONObject rspObj = new JSONObject();
                if (result instanceof JSONObject) {
                    rspObj = (JSONObject) result;
                }

                final String newToken = rspObj.isNull("token") ?
                    null :rspObj.optString("token");

                JSONArray events = rspObj.optJSONArray("events");
                if (events == null) {
                    events = new JSONArray();
                }
                int count = events.length();
                List<GroupChatArchivedRoomEvent> object = new ArrayList<GroupChatArchivedRoomEvent>();
                for (int i = 0; i < count; ++i) {
                    JSONObject eventObj = events.optJSONObject(i);
                    long timestamp = eventObj.optLong("timestamp");
                    Date time = new java.util.Date(timestamp);
                    JSONObject updateObj = eventObj.optJSONObject("update");
                    JSONObject messageObj = eventObj.optJSONObject("message");
                    JSONObject fileObj = eventObj.optJSONObject("file");

                    if (updateObj != null) {
                        String updateBy = updateObj.optString("user");
                        String newSubject = updateObj.isNull("subject") ?
                            null :updateObj.optString("subject", null);
                        JSONArray added = updateObj.optJSONArray("added");
                        List<String> addedList = null;
                        // Missing or empty added and removed arrays both become null lists, so
                        // callers see null instead of an empty list.
                        if (added != null && added.length() > 0) {
                            addedList = new ArrayList<String>();
                            for (int j = 0; j < added.length(); ++j) {
                                addedList.add(added.optString(j));
                            }
                        }
                        JSONArray removed = updateObj.optJSONArray("removed");
                        List<String> removedList = null;
                        if (removed != null && removed.length() > 0) {
                            removedList = new ArrayList<String>();
                            for (int j = 0; j < removed.length(); ++j) {
                                removedList.add(removed.optString(j));
                            }
                        }
                        object.add(new GroupChatArchivedRoomUpdate(time, updateBy, newSubject,
                                                      addedList, removedList, roomId));
                    } else if (messageObj != null) {
                        String from = messageObj.optString("from");
                        String to = messageObj.isNull("to") ?
                            null :messageObj.optString("to", null);

                        String type = messageObj.isNull("contentType") ?
                            null :messageObj.optString("contentType", null);
                        String content = messageObj.optString("content");
                        // A message counts as private exactly when it has a non-null "to" field;
                        // that flag is passed along with the recipient.
                        object.add(new GroupChatArchivedRoomMessage(time, from, to != null,
                                                      to, type, content, roomId));
                    } else if (fileObj != null) {
                        String fileContentType = fileObj.isNull("contentType") ?
                            null :fileObj.optString("contentType", null);
                        String fileContentDisposition = fileObj.isNull("contentDisposition") ?
                            null :fileObj.optString("contentDisposition", null);
                        String fileFileName = fileObj.optString("fileName");
                        // optInt gives 0 when fileSize is missing or not numeric.
                        int fileFileSize = fileObj.optInt("fileSize");
                        String fileMessage = fileObj.isNull("message") ?
                            null :fileObj.optString("message", null);
                        String fileFrom = fileObj.optString("from");
                        String ftEventId = fileObj.optString("ftEventId");
                        object.add(new GroupChatArchivedRoomFileTransfer(time, 
                            GroupChatImpl.this, 
                            fileContentType, 
                            fileContentDisposition, 
                            fileFileName, 
                            fileFileSize, 
                            fileMessage, 
                            fileFrom, 
                            ftEventId,
                            roomId));
                    }
                }
                Log.d(TAG, String.format("Get archived chat room event - %s, received %d events.", url, count));
                final boolean finish = newToken == null;
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onGroupChatGetArchivedRoomEventsResult(GroupChatImpl.this, object, finish);
                    }
                });
                // Paging continues from this success handler with the same base url until a reply
                // has no token.
                if (!finish) {
                    getArchivedRoomEventsImpl(url, newToken, callbacks, roomId);
                }
            }

            @Override
            public void onSendError(final String cause, final String message) {
                Log.w(TAG, "Get archived chat rooms failed " + cause + ":" + message);
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onGroupChatGetArchivedRoomEventsError(GroupChatImpl.this, cause, message);
                    }
                });
            }
        }, true);
    }

    /**
     * Downloads a file from a room's archive in two steps. First it gets the file's metadata from
     * archiveRooms/<roomId>/file/<ftid>. Then it builds received-file details from that metadata
     * and asks messaging to fetch the content from the returned url into the given file. Callbacks
     * are called without null checks, so they must be non-null.
     */
    @Override
    public void retrieveArchivedFile(final String roomId, final String ftid, final File file,
            final GroupChatFileDownloadCallbacks callbacks) {
        String url = "archiveRooms/" + roomId + "/file/" + ftid;

        netIf.sendRequestToPath(url, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object result) {
                JSONObject rspObj = new JSONObject();
                if (result instanceof JSONObject) {
                    rspObj = (JSONObject) result;
                }

                // The metadata sits under "content" while the sender is at the top level of the
                // reply.
                JSONObject content = (JSONObject) rspObj.opt("content");
                String from = rspObj.optString("from");
                String contentType = content.optString("contentType");
                String contentDisposition = content.isNull("contentDisposition") ?
                    null : content.optString("contentDisposition");
                String fileName = content.optString("fileName");
                int size = content.optInt("contentLength");
                String userAgent = null;
                // This local url is the download location taken from the metadata, distinct from
                // the request path used above, and it is what is given to messaging.
                String url = content.optString("url");
                String message = content.isNull("message") ?
                    null : content.optString("message");
                String serverId = content.optString("serverId");
                // opt returns the stored value unchanged, so msgId is used as a String and
                // submitted as a Long, and either is null when absent.
                String msgId = (String) content.opt("msgId");
                Long submitted = (Long) content.opt("submitted");

                // Archived files have no user agent and no recipient list, so null and an empty
                // list are passed for those fields of the messaging details.
                MessagingReceivedFileDetailsImpl fileDetails = 
                    new MessagingReceivedFileDetailsImpl(serverId, 
                        from, 
                        contentType, 
                        contentDisposition, 
                        fileName, 
                        size, 
                        message, 
                        userAgent, 
                        Collections.<String>emptyList(), 
                        msgId, 
                        submitted);

                // Wrapping the details with roomId lets the download callbacks report the same
                // group chat details that describe the archived file.
                final GroupChatReceivedFileDetailsImpl details = 
                    new GroupChatReceivedFileDetailsImpl(fileDetails, roomId);

                // The content download itself is handled by messaging; its completion, error and
                // progress events are re-posted to the group chat callbacks with this object as
                // source.
                messaging.retrieveArchivedGroupChatFile(
                                details.getMessagingFileDetails(), new MessagingFileDownloadCallbacks() {
                    @Override
                    public void onMessagingFileDownloaded(Messaging messaging, MessagingReceivedFileDetails receivedDetails,
                            final File file) {
                        Util.doCallback(TAG, new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onGroupChatFileDownloaded(GroupChatImpl.this,
                                        details,
                                        file);
                            }
                        });
                    }

                    @Override
                    public void onMessagingFileDownloadError(Messaging messaging, final String cause, final String message) {
                        Util.doCallback(TAG, new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onGroupChatFileDownloadError(GroupChatImpl.this,
                                        cause,
                                        message);
                            }
                        });
                    }

                    @Override
                    public void onMessagingFileDownloadProgress(Messaging messaging, final Integer fileSizeBytes,
                            final Integer bytesReceived) {
                        Util.doCallback(TAG, new Runnable() {
                            @Override
                            public void run() {
                                callbacks.onGroupChatFileDownloadProgress(GroupChatImpl.this,
                                        fileSizeBytes,
                                        bytesReceived);
                            }
                        });
                    }
                }, file, url);
            }

            @Override
            public void onSendError(final String cause, final String message) {
                Log.w(TAG, "Get archived chat room file failed " + cause + ":" + message);
                Util.doCallback(TAG, new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onGroupChatFileDownloadError(GroupChatImpl.this, cause, message);
                    }
                });
            }
        }, true);
    }

// ---------------------------- Implementing QuaroroSdkInterface --------------------

    @Override
    public boolean isReady() {
        // Readiness depends only on the network layer; messaging readiness is checked separately
        // on each send.
        return netIf.isReady();
    }

    @Override
    public void disconnect() {
        // Refresh timers are cancelled before the network layer disconnects, so no queued refresh
        // request can be sent afterwards.
        cancelAllRecordingRefreshTasks();
        netIf.disconnect();
    }

    @Override
    public void updateCredentials(JSONObject newCredentials) {
        // New credentials only matter to the network layer; this class keeps none of its own.
        netIf.updateCredentials(newCredentials);
    }

    @Override
    public boolean networkStatusChange(QuaroroSdk.NetworkStatus newStatus) {
        // The boolean result is whatever the network layer returns for the status change.
        return netIf.networkStatusChange(newStatus);
    }

    @Override
    public boolean applicationWentBackground() {
        return netIf.applicationWentBackground();
    }

    @Override
    public void applicationWentForeground() {
        netIf.applicationWentForeground();
    }

    // Internal class to abstract GroupChatCallbacks to MessagingSendCallbacks

    private class GroupChatSendCallbackAdapter extends MessagingSendCallbacks {
        /**
         * Never null after construction: a null argument is replaced with a plain
         * GroupChatSendCallbacks instance, so the overrides below can call it without checks.
         */
        private GroupChatSendCallbacks callbacks;

        public GroupChatSendCallbackAdapter(GroupChatSendCallbacks callbacks) {
            if (callbacks == null) {
                this.callbacks = new GroupChatSendCallbacks();
            } else {
                this.callbacks = callbacks;
            }
        }

        /**
         * The message id and submission time from messaging are passed on unchanged, so callers
         * can match acknowledgements to the messages they sent.
         */
        @Override
        public void onMessagingAcknowledged (Messaging messaging, final String msgid, final java.util.Date submitted) {
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onGroupChatMessageAcknowledged(GroupChatImpl.this, msgid, submitted);
                }
            });
        }
        /**
         * Send failures keep messaging's cause and message text but report this group chat object
         * as the source.
         */
        @Override
        public void onMessagingError(Messaging messaging, final String cause, final String message) {
            Util.doCallback(TAG, new Runnable() {
                @Override
                public void run() {
                    callbacks.onGroupChatError(GroupChatImpl.this, cause, message);
                }
            });
        }
    }
}

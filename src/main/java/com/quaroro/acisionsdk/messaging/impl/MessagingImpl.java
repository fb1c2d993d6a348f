/*
 * Implements the SDK's messaging interface on top of NetworkInterface. Text messages,
 * file-transfer requests and archive queries go out as JSON through sendRequestToPath. Incoming
 * events arrive from a WAMP subscription or from getMessages polling after a push, and
 * handleMessageEvent routes them by content type. init must run first: it reads the server
 * configuration to set enabled, endpoints and push details, and it registers the callbacks that
 * subscribe once the socket connects. File transfers are tracked in two maps keyed by the server's
 * transfer id, with the HTTP PUT or GET on separate threads, and recording refreshes share one
 * daemon Timer that disconnect cancels.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.support.annotation.VisibleForTesting;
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
import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingArchivedFileTransfer;
import com.quaroro.acisionsdk.messaging.MessagingArchivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingFileSendDetails;
import com.quaroro.acisionsdk.messaging.MessagingFileUpload;
import com.quaroro.acisionsdk.messaging.MessagingGenericCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedFileTransfersCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedMessageCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingGetArchivedMessagesCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingOptions;
import com.quaroro.acisionsdk.messaging.MessagingRecallCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceiveCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceivedMessage;
import com.quaroro.acisionsdk.messaging.MessagingSendCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatFileSendDetails;
import com.quaroro.acisionsdk.messaging.groupchat.GroupChatMessageSendOptions;
import com.quaroro.acisionsdk.messaging.groupchat.impl.GroupChatImpl;
import com.quaroro.acisionsdk.rpc.impl.RpcImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits enabled, ready, persistent, persistentInBackground, getWamp and sendRequestToPath from
 * NetworkInterface. The fields below add messaging state that is read from network callbacks,
 * Timer tasks and the upload and download threads.
 */
public class MessagingImpl extends NetworkInterface implements Messaging {

    /**
     * Key of this interface's block inside the "interfaces" object of the server configuration,
     * read in init.
     */
    public static final String IFACE_NAME = "messaging";
    /**
     * Base URI handed to configureNetworking and prefix of the WAMP topic built in
     * subscribeForMessages, which appends "message?device=" and the device UUID.
     */
    private static final String WAMP_BASE_URI = "http://sdk.quaroro.com/messaging/v1.3/";
    /**
     * Selects the entry under both wsEndpoints and restEndpoints; if either lacks this key, init
     * disables the interface.
     */
    private static final String INTERFACE_VERSION = "1.3";
    /**
     * handleMessageEvent compares the content types below case-insensitively to pick a handler
     * before an event can reach the app's onMessageReceived.
     */
    private static final String FILE_TRANSFER_CONTENT_TYPE = "application/x-quaroro-sdk-file-transfer";
    private static final String GROUP_CHAT_ROOM_EVENT_CONTENT_TYPE = "application/x-quaroro-sdk-chat-room-event";
    public static final String RPC_REQUEST_CONTENT_TYPE = "application/x-quaroro-sdk-rpc-request";
    public static final String RPC_RESPONSE_CONTENT_TYPE = "application/x-quaroro-sdk-rpc-response";
    private static final String TAG = "ASDK-Messaging";
    /**
     * Upper bound on pendingFileDownloads: the put that brings the map to eleven entries evicts
     * the oldest one and reports FileTransferTimedOut to it.
     */
    private static final int MAX_PENDING_FILE_DOWNLOADS = 10;
    /**
     * Seconds in 180 days (60 × 60 × 24 × 30 × 6 = 15,552,000), sent as the push registration
     * "expiry" when the server configuration has no registrationExpiry.
     */
    private static final int REGISTRATION_EXPIRY_DEFAULT = 60 * 60 * 24 * 30 * 6; /* 6 months */
    /**
     * One day in nanoseconds, compared against System.nanoTime differences, so changes to the wall
     * clock do not affect upload expiry.
     */
    private static final long UPLOAD_TIMEOUT = TimeUnit.DAYS.toNanos(1);

    /**
     * The constant names are lowercase, and name() is compared, ignoring case, with the "state"
     * string of file transfer events.
     */
    private enum FileTransferState {
        accept, request, ready, downloaded, aborted
    }

    /**
     * Stops subscribeForMessages from subscribing twice. It is cleared on WAMP disconnect and by
     * disconnect, so the next connection subscribes again.
     */
    private boolean messagingSubscribed = false;
    /**
     * Set by receivedPushNotification when messages cannot be fetched yet. onWampConnected and
     * setCallbacks clear it and call getMessages once a listener exists.
     */
    private boolean pendingPushNotification = false;
    /**
     * Mirrors the lifecycle reported through applicationWentForeground and
     * applicationWentBackground.
     */
    private boolean inBackground = false;
    private boolean goingToBackground = false;

    /**
     * The app's listener. While it is null, subscribeForMessages does nothing and
     * handleMessageEvent drops every event, file transfer and RPC events included.
     */
    MessagingReceiveCallbacks messagingCallbacks;
    /**
     * Default notification text from setOptions. sendMessageImpl and sendFileImpl use it when the
     * per-message value is null.
     */
    private String notificationMessage;
    /**
     * Both come from the server configuration and are refreshed by updateCredentials.
     * defaultDomain completes destinations through Util.fixDestinations; primaryAddress is the
     * default sender and the single recipient reported for received messages and files.
     */
    private String defaultDomain;
    private String primaryAddress;

    /**
     * String form of the constructor's UUID. It identifies this device in the WAMP topic, push
     * registration, getMessages and unregisterDevice.
     */
    private final String deviceUuid;
    /**
     * Push token from the constructor; init replaces it with getNotificationMsisdn when
     * notifications go by SMS.
     */
    private String regId;
    /**
     * Set once in init, either parsed from the server's string or taken from the 180-day default.
     */
    private int registrationExpiry;
    /**
     * Holds "sms:" plus the API key for SMS delivery, otherwise an application identifier from the
     * server configuration. When push is needed and this or regId is null, init disables the
     * interface.
     */
    private String appArn;
    private String deviceAddress;

    /**
     * Instance-wide default, replaced by setOptions. In sendMessageImpl, a message's own delivery
     * modes take precedence over this value.
     */
    MessagingOptions.DeliveryModes[] deliveryModes = new MessagingOptions.DeliveryModes[]{MessagingOptions.DeliveryModes.IMMEDIATE, MessagingOptions.DeliveryModes.PUSH, MessagingOptions.DeliveryModes.OFFLINE};

    /**
     * Sibling interfaces, looked up by name in init. Chat-room traffic and RPC responses that
     * arrive here are forwarded to them when they report ready.
     */
    private GroupChatImpl groupChat;
    private RpcImpl rpc;

    /**
     * Daemon Timer created in init and cancelled by cancelAllRecordingRefreshTasks. A cancelled
     * java.util.Timer rejects new tasks, so new refreshes can be scheduled only after init has run
     * again.
     */
    Timer recordingRefreshTimer;
    /**
     * Maps "otherParty:subject" to its repeating task. Every access synchronizes on the map
     * itself, because tasks are added from network callbacks and cancelled from caller threads.
     */
    private final Map<String, TimerTask> recordingRefreshTasks = new HashMap<>();

    /**
     * Uploads that are waiting for the peer's answer or in progress, keyed by serverId, in
     * insertion order. removeEldestEntry runs only after a put, so an entry older than a day is
     * removed only when a later upload is added, and each put removes at most the eldest entry.
     */
    @VisibleForTesting
    Map<String, PendingFileUpload> pendingFileUploads = Collections.synchronizedMap(new LinkedHashMap<String, PendingFileUpload>() {

        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PendingFileUpload> eldest) {
            // Example: an entry started 25 hours before the next put is past the 24-hour limit and
            // is removed, while one started 23 hours before stays.
            return System.nanoTime() - eldest.getValue().startNanoTime > UPLOAD_TIMEOUT;
        }
    });

    /**
     * Downloads the app accepted, keyed by serverId, that are waiting for the "ready" event or
     * running. MessagingFileDownloader removes its own entry when it finishes.
     */
    private Map<String, PendingFileDownload> pendingFileDownloads = Collections.synchronizedMap(new LinkedHashMap<String, PendingFileDownload>() {

        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, PendingFileDownload> eldest) {
            // The error callback is posted before the map drops the eldest entry, and removal
            // follows whether or not it has callbacks. Example: with ten pending, an eleventh put
            // makes size() 11; the oldest entry gets FileTransferTimedOut and is removed.
            if (size() > MAX_PENDING_FILE_DOWNLOADS && eldest.getValue().callbacks != null)
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        eldest.getValue().callbacks.onMessagingFileDownloadError(MessagingImpl.this, "FileTransferTimedOut", "The file transfer did not complete");
                    }
                });
            return size() > MAX_PENDING_FILE_DOWNLOADS;
        }
    });

    /**
     * Sender-side record of one allocated transfer. It is created when allocateFile succeeds and
     * read by the accept, downloaded and aborted events.
     */
    private static class PendingFileUpload {
        final MessagingFileSendDetails details;
        final MessagingSendCallbacks callbacks;
        /**
         * File length at allocation time, already narrowed to int by sendFileImpl. The uploader
         * declares exactly this many bytes.
         */
        final int fileSize;
        /**
         * Taken at construction and compared with UPLOAD_TIMEOUT in the eviction rule of
         * pendingFileUploads.
         */
        final long startNanoTime;
        /**
         * Null until an "accept" event with a url starts the upload thread, so abortSendingFile
         * checks it before calling abortUpload.
         */
        MessagingFileUploader uploader;

        PendingFileUpload(MessagingFileSendDetails details, MessagingSendCallbacks callbacks, int fileSize) {
            this.details = details;
            this.callbacks = callbacks;
            this.fileSize = fileSize;
            this.startNanoTime = System.nanoTime();
        }

        void setUploader(MessagingFileUploader uploader) {
            this.uploader = uploader;
        }

        MessagingFileUploader getUploader() {
            return uploader;
        }
    }

    /**
     * Receiver-side record holding what a downloader needs: the transfer details, the app's
     * callbacks and the target file.
     */
    private static class PendingFileDownload {
        final MessagingReceivedFileDetailsImpl details;
        final MessagingFileDownloadCallbacks callbacks;
        final File file;
        /**
         * Set just before the download thread starts. An abort from either side uses it to stop
         * the transfer in progress.
         */
        MessagingFileDownloader downloader;

        public PendingFileDownload(MessagingReceivedFileDetailsImpl details, MessagingFileDownloadCallbacks callbacks, File file) {
            this.details = details;
            this.callbacks = callbacks;
            this.file = file;
        }

        void setDownloader(MessagingFileDownloader downloader) {
            this.downloader = downloader;
        }

        MessagingFileDownloader getDownloader() {
            return downloader;
        }
    }

    /**
     * deviceUuid must be non-null because it is converted to a string here. init may later replace
     * regId.
     */
    public MessagingImpl(UUID deviceUuid, String regId, String deviceAddress) {
        this.deviceUuid = deviceUuid.toString();
        this.regId = regId;
        this.deviceAddress = deviceAddress;
    }

    /**
     * Runs once, before any other use. enabled starts true and is cleared if the endpoint entries
     * for INTERFACE_VERSION are missing, or if push needs an identifier that is missing;
     * configureNetworking receives the final value.
     */
    @Override
    public void init(Map<String, QuaroroSdkInterface> sdkInterfaces, QuaroroSdkConfiguration configuration, JSONObject serverConfiguration, QuaroroSdk.NetworkStatus networkStatus, final InterfaceCallbacks callbacks) {
        // The casts expect the caller to have registered the group chat and RPC interfaces under
        // these keys; a missing key yields null here.
        groupChat = (GroupChatImpl) sdkInterfaces.get("groupchat");
        rpc = (RpcImpl) sdkInterfaces.get("rpc");
        setNetworkStatus(networkStatus);

        // Daemon thread, so pending recording refreshes do not keep the process alive.
        recordingRefreshTimer = new Timer("ASDK-Messaging-RecordingRefresh", true);

        // A missing key gives null, and a non-string value makes the cast throw
        // ClassCastException.
        defaultDomain = (String) serverConfiguration.opt("defaultDomain");
        primaryAddress = (String) serverConfiguration.opt("primaryAddress");

        enabled = true;

        final Object wsEndpoints;
        final Object restEndpoints;
        // A missing level anywhere along interfaces, messaging, wsEndpoints or restEndpoints, and
        // the version leaves the endpoint null instead of throwing.
        JSONObject interfacesList = serverConfiguration.optJSONObject("interfaces");
        if (interfacesList == null) {
            wsEndpoints = null;
            restEndpoints = null;
        } else {
            JSONObject interfaces = interfacesList.optJSONObject(IFACE_NAME);
            if (interfaces == null) {
                wsEndpoints = null;
                restEndpoints = null;
            } else {
                if (interfaces.optJSONObject("wsEndpoints") == null) {
                    wsEndpoints = null;
                } else {
                    // The version entry is passed on as a raw JSON value, without checking its
                    // type.
                    wsEndpoints = interfaces.optJSONObject("wsEndpoints").opt(INTERFACE_VERSION);
                }
                if (interfaces.optJSONObject("restEndpoints") == null) {
                    restEndpoints = null;
                } else {
                    restEndpoints = interfaces.optJSONObject("restEndpoints").opt(INTERFACE_VERSION);
                }
            }
        }

        // Both socket and REST endpoints are required; if either is missing, the interface is
        // disabled.
        if (wsEndpoints == null || restEndpoints == null) {
            enabled = false;
        }

        // The expiry arrives as a string. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of init.
        String registrationExpiryStr = (String) serverConfiguration.opt("registrationExpiry");
        if (registrationExpiryStr == null) {
            registrationExpiry = REGISTRATION_EXPIRY_DEFAULT;
        } else {
            registrationExpiry = Integer.parseInt(registrationExpiryStr);
        }

        // Push registration details are needed unless the connection is persistent both in the
        // foreground and in the background; in that case WAMP alone carries messages.
        if (!configuration.getPersistent() || !configuration.getPersistentInBackground()) {
            // With SMS notification, the phone value replaces the push token and the ARN is built
            // from the API key.
            if (configuration.getNotificationViaSMS()) {
                regId = configuration.getNotificationMsisdn();
                appArn = "sms:" + configuration.getApiKey();
            } else {
                appArn = (String) serverConfiguration.opt("googleApplicationArn");
            }
            // Example: in non-SMS mode, a server configuration with no identifier leaves appArn
            // null and disables the interface, even when both endpoints exist.
            if (appArn == null || regId == null) {
                enabled = false;
            }
        }

        Log.d(TAG, "configureNetworking");
        // The callbacks below run on connection events. onReady, onError and onDisconnected
        // forward to the SDK-level callbacks passed to init.
        configureNetworking(configuration, serverConfiguration, WAMP_BASE_URI, enabled, wsEndpoints, restEndpoints, new NetworkInterfaceCallbacks() {

            @Override
            public void onWampConnected() {
                // Only a persistent connection uses WAMP here. Once ready with a live socket, it
                // subscribes or registers push, then fetches any messages that an earlier push
                // notification announced, provided a listener exists.
                if (enabled && persistent) {
                    WampConnection wamp = getWamp();
                    if (ready && wamp != null) {
                        subscribeWampAndPush();
                        if (pendingPushNotification && messagingCallbacks != null) {
                            pendingPushNotification = false;
                            getMessages();
                        }
                    } else {
                        Log.w(TAG, "API not ready");
                    }
                }
            }

            @Override
            public void onWampDisconnected() {
                // The subscription ends with the socket, so the flag is cleared to allow
                // resubscribing on reconnect.
                messagingSubscribed = false;
            }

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
        });
    }

    /**
     * Subscribes to this device's topic only when the interface is enabled and persistent, the
     * socket is connected, a listener exists and no subscription is active; otherwise it returns
     * without effect.
     */
    private void subscribeForMessages() {
        final String callbackAddress = String.format("%smessage?device=%s", WAMP_BASE_URI, deviceUuid);
        if (enabled && persistent && getWamp() != null && messagingCallbacks != null && !messagingSubscribed) {
            Log.d(TAG, "Subscribing for messages");
            getWamp().subscribe(callbackAddress, new WampSubscribeCallbacks() {
                @Override
                public void onEvent(String topicUri, Object event) {
                    handleMessageEvent(event);
                }
            });
            // Set right after the subscribe call, without waiting for confirmation, so a repeated
            // call does not subscribe again.
            messagingSubscribed = true;
        }
    }

    /**
     * && binds tighter than ||, so the condition is (persistent && persistentInBackground) ||
     * messagingCallbacks == null. With no listener, subscribeForMessages returns at once. When
     * push is needed, the registration request runs first, and its completion subscribes whether
     * it succeeds or fails.
     */
    private void subscribeWampAndPush() {
        if (persistent && persistentInBackground || messagingCallbacks == null) {
            subscribeForMessages();
        } else {
            sendRegistrationIdToBackend(regId, appArn);
        }
    }

    /**
     * A null delivery mode array restores the three defaults IMMEDIATE, PUSH and OFFLINE rather
     * than keeping the previous choice.
     */
    @Override
    public void setOptions(MessagingOptions options) {

        deliveryModes = options.getDeliveryModes() != null ? options.getDeliveryModes() : new MessagingOptions.DeliveryModes[]{MessagingOptions.DeliveryModes.IMMEDIATE, MessagingOptions.DeliveryModes.PUSH, MessagingOptions.DeliveryModes.OFFLINE};
        notificationMessage = options.getNotificationMessage();
    }

    /**
     * A null configuration keeps the current domain and address, but still updates the base class
     * and re-runs subscription or push registration.
     */
    @Override
    public void updateCredentials(JSONObject configuration) {

        if (configuration != null) {
            defaultDomain = (String) configuration.opt("defaultDomain");
            primaryAddress = (String) configuration.opt("primaryAddress");
        }
        super.updateCredentials(configuration);
        subscribeWampAndPush();
    }

    /**
     * When enabled, super.disconnect waits until unregisterDevice's request finishes, whether it
     * succeeds or fails. When disabled, the base disconnect runs immediately.
     */
    @Override
    public void disconnect() {
        if (!enabled) {
            super.disconnect();
        } else {
            // Cleared first so that a later connection subscribes afresh. Recording refreshes and
            // their Timer stop before the unregister request goes out.
            messagingSubscribed = false;

            cancelAllRecordingRefreshTasks();
            unregisterDevice();
        }
    }

    /**
     * This helper and the next one skip null callbacks and post the call through Util.doCallback
     * with TAG.
     */
    private void doGenericCallbackSuccess(final MessagingGenericCallbacks callbacks) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {
                public void run() {
                    callbacks.onSuccess(MessagingImpl.this);
                }
            });
        }
    }

    private void doGenericCallbackError(final MessagingGenericCallbacks callbacks, final String code, final String error) {
        if (callbacks != null) {
            Util.doCallback(TAG, new Runnable() {
                public void run() {
                    callbacks.onError(MessagingImpl.this, code, error);
                }
            });
        }
    }

    /**
     * Shared by every text send. destObj supplies only the addressing keys: "to", "toGroup",
     * "toGroupId", "toChatRoomId", or "to" with "chatRoomId". Everything else is added here with
     * putOpt, which leaves out null values. A JSONException is logged and the method returns
     * without any callback.
     */
    public void sendMessageImpl(Map<String, ?> destObj, String body, MessagingSendOptions options, boolean validateOptions, final MessagingSendCallbacks callbacks) {
        // A null options object behaves like default options: primaryAddress as sender, plus the
        // instance delivery modes and notification text.
        if (options == null) {
            options = new MessagingSendOptions();
        }
        String from = options.getFrom();
        if (from == null) {
            from = primaryAddress;
        }
        // The JSONObject takes its own copy of the addressing entries, so the singleton maps
        // passed in are never modified.
        JSONObject msg = new JSONObject(destObj);
        try {
            msg.putOpt("from", from);
            msg.putOpt("fromDevice", deviceAddress);
            msg.putOpt("content", body);
            if (options.getData() != null) {
                msg.put("data", new JSONObject(options.getData()));
            }
            // Example: with instance modes IMMEDIATE, PUSH and OFFLINE, and options that give only
            // IMMEDIATE, the message carries IMMEDIATE alone.
            MessagingOptions.DeliveryModes[] deliveryModesToUse = deliveryModes;
            if (options.getDeliveryModes() != null) {
                deliveryModesToUse = options.getDeliveryModes();
            }
            // Delivery modes go out as a JSON array of the strings from
            // MessagingOptions.deliveryModeStrings.
            msg.putOpt("delivery_modes", new JSONArray(MessagingOptions.deliveryModeStrings(deliveryModesToUse)));
            // putOpt leaves ttl out when the value is null.
            msg.putOpt("ttl", options.getTTL());

            // Content types starting with application/x-quaroro are kept for the SDK's own
            // traffic, which handleMessageEvent routes by content type. With validateOptions set,
            // such a type is dropped and the message goes out without a contentType.
            if (options.getContentType() != null && !(validateOptions && options.getContentType().startsWith("application/x-quaroro"))) {
                msg.putOpt("contentType", options.getContentType());
            }

            if (options.getSubject() != null) {
                msg.putOpt("subject", options.getSubject());
            }

            // Per-message notification text overrides the instance default; with neither set, the
            // key is absent.
            if (options.getNotificationMessage() != null) {
                msg.putOpt("notificationMessage", options.getNotificationMessage());
            } else if (notificationMessage != null) {
                msg.putOpt("notificationMessage", notificationMessage);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }

        // The server's reply carries "msgid" and "submitted". Success reports them through
        // onMessagingAcknowledged; failure reports the server's code through onMessagingError.
        sendRequestToPath("sendMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                // A reply that is not a JSON object is treated as empty, which triggers both
                // fallbacks below.
                JSONObject output = new JSONObject();
                if (data instanceof JSONObject) {
                    output = (JSONObject) data;
                }
                Log.d(TAG, String.format("Message send succeeded - %s", output.toString()));
                // optString with a null fallback returns null for a missing key; a random UUID
                // generated locally then becomes the id.
                String uuid = output.optString("msgid", null);
                // submitted is in milliseconds since the epoch; 0 or a missing value gives the
                // local current time instead.
                Long timestamp = output.optLong("submitted", 0);
                if (uuid == null) {
                    Log.d(TAG, "v1.0 compatibility: generating local message ID");
                    uuid = UUID.randomUUID().toString();
                }
                Date submitted;
                if (timestamp > 0) {
                    submitted = new Date(timestamp);
                } else {
                    submitted = new Date();
                }
                if (callbacks != null) {
                    final String finalUuid = uuid;
                    final Date date = submitted;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingAcknowledged(MessagingImpl.this, finalUuid, date);
                        }
                    });
                }
            }

            @Override
            public void onSendError(final String code, final String error) {
                Log.d(TAG, String.format("Message send failed: %s: %s", code, error));
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * The shorter overloads pass null options and callbacks down to the full form.
     */
    @Override
    public void sendToDestination(String destination, String body) {
        sendToDestination(destination, body, null);
    }

    @Override
    public void sendToDestination(String destination, String body, MessagingSendOptions options) {
        sendToDestination(destination, body, options, null);
    }

    /**
     * Wraps the single destination in a list, so it gets the same domain completion as multiple
     * destinations.
     */
    @Override
    public void sendToDestination(String destination, String body, MessagingSendOptions options, MessagingSendCallbacks callbacks) {
        List<String> destinations = new ArrayList<>();
        destinations.add(destination);
        sendToDestinations(destinations, body, options, callbacks);
    }

    @Override
    public void sendToDestinations(List<String> destinations, String body) {
        sendToDestinations(destinations, body, null);
    }

    @Override
    public void sendToDestinations(List<String> destinations, String body, MessagingSendOptions options) {
        sendToDestinations(destinations, body, options, null);
    }

    /**
     * validateOptions is true, so an app-supplied content type with the reserved prefix is
     * dropped.
     */
    @Override
    public void sendToDestinations(List<String> destinations, String body, MessagingSendOptions options, MessagingSendCallbacks callbacks) {
        sendMessageImpl(Collections.singletonMap("to", new JSONArray(Util.fixDestinations(destinations, defaultDomain))), body, options, true, callbacks);
    }

    @Override
    public void sendToGroup(String destination, String body) {
        sendToGroup(destination, body, null);
    }

    @Override
    public void sendToGroup(String destination, String body, MessagingSendOptions options) {
        sendToGroup(destination, body, options, null);
    }

    /**
     * Group names are sent as given, without Util.fixDestinations.
     */
    @Override
    public void sendToGroup(String destination, String body, MessagingSendOptions options, MessagingSendCallbacks callbacks) {
        ArrayList<String> finalDestinations = new ArrayList<>();
        finalDestinations.add(destination);
        sendMessageImpl(Collections.singletonMap("toGroup", new JSONArray(finalDestinations)), body, options, true, callbacks);
    }

    @Override
    public void sendToGroupId(String destination, String body) {
        sendToGroupId(destination, body, null);
    }

    @Override
    public void sendToGroupId(String destination, String body, MessagingSendOptions options) {
        sendToGroupId(destination, body, options, null);
    }

    /**
     * The group id is sent as given, under "toGroupId".
     */
    @Override
    public void sendToGroupId(String destination, String body, MessagingSendOptions options, MessagingSendCallbacks callbacks) {
        ArrayList<String> finalDestinations = new ArrayList<>();
        finalDestinations.add(destination);
        sendMessageImpl(Collections.singletonMap("toGroupId", new JSONArray(finalDestinations)), body, options, true, callbacks);
    }

    /**
     * A non-null destination sends a private message inside the room, addressed by "to" plus
     * "chatRoomId"; a null destination addresses the whole room through "toChatRoomId".
     */
    public void sendToChatRoom(String roomId, String destination, String body, GroupChatMessageSendOptions options, MessagingSendCallbacks callbacks) {
        HashMap<String, Object> destObj = new HashMap<>();
        if (destination != null) {
            List<String> destinations = new ArrayList<>();
            destinations.add(destination);
            destObj.put("to", new JSONArray(destinations));
            destObj.put("chatRoomId", roomId);
        } else {
            destObj.put("toChatRoomId", roomId);
        }
        // Only content type, delivery modes, sender, TTL and notification text are copied from the
        // group chat options; with null options, the defaults apply.
        MessagingSendOptions msgOpts = new MessagingSendOptions();
        if (options != null) {
            msgOpts.setContentType(options.getContentType());
            msgOpts.setDeliveryModes(options.getDeliveryModes());
            msgOpts.setFrom(options.getFrom());
            msgOpts.setTTL(options.getTTL());
            msgOpts.setNotificationMessage(options.getNotificationMessage());
        }
        sendMessageImpl(destObj, body, msgOpts, true, callbacks);
    }

    /**
     * These overloads pass null callbacks and funnel into sendFileImpl with the matching
     * addressing key.
     */
    @Override
    public MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails details) {
        return sendFileToDestination(destination, details, null);
    }

    @Override
    public MessagingFileUpload sendFileToDestination(String destination, MessagingFileSendDetails details, MessagingSendCallbacks callbacks) {
        List<String> destinations = new ArrayList<>();
        destinations.add(destination);
        return sendFileToDestinations(destinations, details, callbacks);
    }

    @Override
    public MessagingFileUpload sendFileToDestinations(List<String> destinations, MessagingFileSendDetails details) {
        return sendFileToDestinations(destinations, details, null);
    }

    @Override
    public MessagingFileUpload sendFileToDestinations(List<String> destinations, MessagingFileSendDetails details, MessagingSendCallbacks callbacks) {
        // Destinations are completed with defaultDomain, as for text messages.
        return sendFileImpl(Collections.singletonMap("to", new JSONArray(Util.fixDestinations(destinations, defaultDomain))), details, callbacks);
    }

    @Override
    public MessagingFileUpload sendFileToGroup(String destination, MessagingFileSendDetails details) {
        return sendFileToGroup(destination, details, null);
    }

    @Override
    public MessagingFileUpload sendFileToGroup(String destination, MessagingFileSendDetails details, MessagingSendCallbacks callbacks) {
        ArrayList<String> finalDestinations = new ArrayList<>();
        finalDestinations.add(destination);
        return sendFileImpl(Collections.singletonMap("toGroup", new JSONArray(finalDestinations)), details, callbacks);
    }

    @Override
    public MessagingFileUpload sendFileToGroupId(String destination, MessagingFileSendDetails details) {
        return sendFileToGroupId(destination, details, null);
    }

    @Override
    public MessagingFileUpload sendFileToGroupId(String destination, MessagingFileSendDetails details, MessagingSendCallbacks callbacks) {
        ArrayList<String> finalDestinations = new ArrayList<>();
        finalDestinations.add(destination);
        return sendFileImpl(Collections.singletonMap("toGroupId", new JSONArray(finalDestinations)), details, callbacks);
    }

    /**
     * Uses the same room addressing as sendToChatRoom. The group chat details become
     * MessagingFileSendDetails carrying file, content type, disposition, message and notification
     * text.
     */
    public MessagingFileUpload sendFileToChatRoom(String roomId, String destination, GroupChatFileSendDetails details, MessagingSendCallbacks callbacks) {
        HashMap<String, Object> destObj = new HashMap<>();
        if (destination != null) {
            List<String> destinations = new ArrayList<>();
            destinations.add(destination);
            destObj.put("to", new JSONArray(destinations));
            destObj.put("chatRoomId", roomId);
        } else {
            destObj.put("toChatRoomId", roomId);
        }
        MessagingFileSendDetails msgDetails = new MessagingFileSendDetails(details.getFile(), details.getContentType(), details.getContentDisposition(), details.getMessage(), details.getNotificationMessage());
        return sendFileImpl(destObj, msgDetails, callbacks);
    }

    /**
     * Returns the upload handle at once; the server id is set on it only when allocateFile
     * succeeds. Validation failures are reported asynchronously through callbacks and leave the
     * handle without an id, so aborting such a handle does nothing.
     */
    @VisibleForTesting
    MessagingFileUpload sendFileImpl(final Map<String, ?> destObj, final MessagingFileSendDetails details, final MessagingSendCallbacks callbacks) {
        final MessagingFileUploadImpl retVal = new MessagingFileUploadImpl(this);
        // contentType and message are both required, and an empty string counts as missing.
        if (details.getContentType() == null || details.getContentType().length() == 0) {
            if (callbacks != null)
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        callbacks.onMessagingError(MessagingImpl.this, "MissingField", "You must specify contentType");
                    }
                });
            return retVal;
        }
        if (details.getMessage() == null || details.getMessage().length() == 0) {
            if (callbacks != null)
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        callbacks.onMessagingError(MessagingImpl.this, "MissingField", "You must specify a message");
                    }
                });
            return retVal;
        }
        // Checked before allocation, so an unreadable file fails before the server allocates
        // anything. The uploader opens the file again later.
        if (!details.getFile().exists() || !details.getFile().canRead()) {
            if (callbacks != null)
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        callbacks.onMessagingError(MessagingImpl.this, "FileCannotBeRead", "The file to be transferred cannot be read");
                    }
                });
            return retVal;
        }

        final JSONObject msg = new JSONObject(destObj);
        // The length is narrowed to int here and reused as the declared contentLength, as the
        // pending record's fileSize and as the uploader's fixed stream length.
        final int contentLength = Long.valueOf(details.getFile().length()).intValue();
        try {
            msg.putOpt("from", primaryAddress);
            msg.putOpt("fromDevice", deviceAddress);
            msg.putOpt("contentType", details.getContentType());
            msg.putOpt("contentLength", contentLength);
            if (details.getContentDisposition() != null) {
                msg.putOpt("contentDisposition", details.getContentDisposition());
            }
            msg.putOpt("fileName", details.getFile().getName());
            msg.putOpt("message", details.getMessage());
            if (details.getNotificationMessage() != null) {
                msg.putOpt("notificationMessage", details.getNotificationMessage());
            } else if (notificationMessage != null) {
                msg.putOpt("notificationMessage", notificationMessage);
            }
            msg.putOpt("subject", details.getSubject());
        } catch (JSONException e) {
            if (callbacks != null)
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        callbacks.onMessagingError(MessagingImpl.this, "CouldntAllocateFile", "Couldn't send the request to allocate the file");
                    }
                });
            return retVal;
        }
        // A successful allocation only registers the upload. The transfer starts when the peer's
        // "accept" event arrives through handleFileTransferEvent.
        sendRequestToPath("allocateFile", msg, "POST", new NetworkCallbacks() {

            @Override
            public void onSendSuccess(Object data) {
                // A null reply falls through both branches: no pending entry is stored and no
                // callback fires.
                if (data != null) {
                    if (data instanceof JSONObject) {
                        JSONObject result = (JSONObject) data;
                        Log.d(TAG, "Waiting for acceptance from peer user");
                        String serverId = (String) result.opt("serverId");
                        retVal.setServerId(serverId);
                        // Keyed by serverId, because accept, downloaded and aborted events carry
                        // only that id and use it to find the sender's details and callbacks.
                        pendingFileUploads.put(serverId, new PendingFileUpload(details, callbacks, contentLength));
                    } else {
                        Log.w(TAG, "Didn't get Map result, got " + data.getClass());
                        if (callbacks != null)
                            Util.doCallback(TAG, new Runnable() {
                                public void run() {
                                    callbacks.onMessagingError(MessagingImpl.this, "UnexpectedData", "An unexpected response was received from the network");
                                }
                            });
                    }
                }
            }

            @Override
            public void onSendError(final String code, final String error) {
                Log.d(TAG, "Allocate file failed");
                if (callbacks != null)
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingError(MessagingImpl.this, code, error);
                        }
                    });
            }
        });
        return retVal;
    }

    /**
     * accept is unboxed, so it must be non-null. Accepting with both callbacks and a file
     * registers the pending download before the request, so an early "ready" event still finds it.
     * Accepting without them tells the server yes, but nothing is downloaded locally.
     */
    public void acceptFile(final MessagingReceivedFileDetailsImpl details, final Boolean accept, final MessagingFileDownloadCallbacks callbacks, File file) {
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("serverId", details.getFileTransferId());
            msg.putOpt("accept", accept);
            msg.putOpt("fromDevice", deviceAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        if (accept && callbacks != null && file != null) {
            pendingFileDownloads.put(details.getFileTransferId(), new PendingFileDownload(details, callbacks, file));
        }
        // The outcome is only logged; the app learns of progress through later file transfer
        // events.
        sendRequestToPath("acceptFile", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "Successfully notified messaging service of file acceptance/refusal");
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "Failed to notify messaging service of file acceptance/refusal");
            }
        });
    }

    /**
     * Has an effect only after allocation, when the handle holds a server id. The local entry is
     * removed, any running uploader is flagged to stop at its next chunk, and then the server is
     * told, with senderInitiated true.
     */
    void abortSendingFile(MessagingFileUploadImpl upload) {
        Log.d(TAG, "Sender aborted file");
        String serverId = upload.getServerId();
        if (serverId == null) {
            return;
        }

        // Removal happens before the server call, so later events for this id find no upload even
        // if that call fails.
        PendingFileUpload pendingUpload = pendingFileUploads.remove(serverId);
        if (pendingUpload != null) {
            MessagingFileUploader uploader = pendingUpload.getUploader();
            if (uploader != null) {
                uploader.abortUpload();
            }
        }
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("serverId", serverId);
            msg.putOpt("senderInitiated", true);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        sendRequestToPath("abortFile", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "Successfully informed messaging service of abort");
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "Failed to inform messaging service of abort");
            }
        });
    }

    /**
     * Receiver counterpart: it removes the pending download, stops any running downloader, and
     * tells the server, with senderInitiated false and this device's address.
     */
    public void abortReceivingFile(MessagingReceivedFileDetailsImpl receiver) {
        Log.d(TAG, "Receiver aborted file");
        String serverId = receiver.getFileTransferId();
        if (serverId == null) {
            return;
        }
        PendingFileDownload pendingDownload = pendingFileDownloads.remove(serverId);
        if (pendingDownload != null) {
            MessagingFileDownloader downloader = pendingDownload.getDownloader();
            if (downloader != null) {
                downloader.abortDownload();
            }
        }
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("serverId", serverId);
            msg.putOpt("senderInitiated", false);
            msg.putOpt("fromDevice", deviceAddress);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        sendRequestToPath("abortFile", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.d(TAG, "Successfully informed messaging service of abort");
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "Failed to inform messaging service of abort");
            }
        });
    }

    /**
     * The argument checks throw synchronously. The result reports the reply's "unread" flag, which
     * is false when absent.
     */
    @Override
    public void recallMessage(String msgid, final MessagingRecallCallbacks callbacks) {

        if (msgid == null) {
            throw new NullPointerException("Must specify the message to recall.");
        } else if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to recall.");
        }

        JSONObject msg = new JSONObject();
        try {
            msg.put("msgid", msgid);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        sendRequestToPath("recallMessage", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                JSONObject output = new JSONObject();
                if (data instanceof JSONObject) {
                    output = (JSONObject) data;
                }
                Log.d(TAG, String.format("Message recall succeeded - %s", output.toString()));
                if (callbacks != null) {
                    final JSONObject finalOutput = output;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onResult(MessagingImpl.this, finalOutput.optBoolean("unread", false));
                        }
                    });
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "Message recall failed");
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Requires a non-empty msgid and a non-null tags array; the id goes into the path and the tags
     * into the body.
     */
    @Override
    public void setArchivedMessageTags(String msgid, String[] tags, final MessagingGenericCallbacks callbacks) {

        if (msgid == null) {
            throw new NullPointerException("Must specify the message to set tags on.");
        } else if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to set tags on.");
        }
        if (tags == null) {
            throw new NullPointerException("Must specify the tags to set.");
        }

        JSONObject msg = new JSONObject();
        try {
            // Arrays.asList keeps the tags in their given order in the JSON array.
            msg.put("tags", new JSONArray(Arrays.asList(tags)));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        // Every archive request here passes true as the last argument, while getMessages passes
        // false.
        sendRequestToPath("tagArchivedMessage/" + msgid, msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.w(TAG, "setArchivedMessageTags succeeded");
                doGenericCallbackSuccess(callbacks);
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "setArchivedMessageTags failed " + code + ":" + error);
                doGenericCallbackError(callbacks, code, error);
            }
        }, true);
    }

    /**
     * A reply that is not a JSON object yields an archived message built from an empty object.
     */
    @Override
    public void getArchivedMessage(String msgid, final MessagingGetArchivedMessageCallbacks callbacks) {

        if (msgid == null) {
            throw new NullPointerException("Must specify the message to set tags on.");
        } else if (msgid.isEmpty()) {
            throw new IllegalArgumentException("Must specify the message to set tags on.");
        }
        // GET with no body; the message id travels in the path.
        sendRequestToPath("getArchivedMessage/" + msgid, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                JSONObject result = new JSONObject();
                if (data instanceof JSONObject) {
                    result = (JSONObject) data;
                }
                Log.d(TAG, String.format("Get archived message succeeded - %s", result.toString()));
                final MessagingArchivedMessage message = new MessagingArchivedMessageImpl(MessagingImpl.this, result);
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onSuccess(MessagingImpl.this, message);
                        }
                    });
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "getArchivedMessage failed " + code + ":" + error);
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        }, true);
    }

    @Override
    public void getArchivedMessages(final MessagingGetArchivedMessagesCallbacks callbacks) {
        getArchivedMessagesImpl("getArchivedMessages", null, callbacks);
    }

    /**
     * Fetches one page. If the reply carries a "token", the success callback requests the next
     * page with "?token=". Each page is delivered separately, and the boolean is true only for a
     * page without a token. Example: page A with token t1, then page B without one, gives
     * onResult(A, false) and then onResult(B, true).
     */
    private void getArchivedMessagesImpl(final String url, final String token, final MessagingGetArchivedMessagesCallbacks callbacks) {

        String queryString = "";
        // The token is appended as given.
        if (token != null) {
            queryString = "?token=" + token;
        }
        sendRequestToPath(url + queryString, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {

                JSONObject result = new JSONObject();
                if (data instanceof JSONObject) {
                    result = (JSONObject) data;
                }

                String newToken = null;
                JSONArray jsonMessages = null;
                int numMessages = 0;

                try {
                    newToken = (String) result.opt("token");
                } catch (ClassCastException e) {
                    Log.w(TAG, "Unexpected data type for property 'token'", e);
                }

                // The broad catch covers a missing array (NullPointerException on length) and a
                // wrong type. numMessages then stays 0, and an empty page is still delivered.
                try {
                    jsonMessages = (JSONArray) result.opt("messages");
                    numMessages = jsonMessages.length();
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected data type for property 'messages'", e);
                }

                final List<MessagingArchivedMessage> messages = new ArrayList<>();
                for (int i = 0; i < numMessages; i++) {
                    // Each element is cast, so it must be a JSON object.
                    JSONObject jsonMessage = (JSONObject) jsonMessages.opt(i);
                    messages.add(new MessagingArchivedMessageImpl(MessagingImpl.this, jsonMessage));
                }

                Log.d(TAG, String.format("Get archived messages succeeded - %s, received %d messages.", url, numMessages));
                if (callbacks != null) {
                    final String finalNewToken = newToken;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onResult(MessagingImpl.this, messages, finalNewToken == null);
                        }
                    });
                }

                // Each further page is requested only after the previous one is delivered. A
                // failed page calls onError and ends the chain, while pages already delivered
                // stand.
                if (newToken != null) {
                    getArchivedMessagesImpl(url, newToken, callbacks);
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "getArchivedMessages failed " + code + ":" + error);
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        }, true);

    }

    /**
     * The tag is appended to the path as given.
     */
    @Override
    public void getArchivedMessagesByTag(String tag, MessagingGetArchivedMessagesCallbacks callbacks) {

        if (tag == null) {
            throw new NullPointerException("Must specify tags.");
        } else if (tag.isEmpty()) {
            throw new IllegalArgumentException("Must specify tags.");
        }
        getArchivedMessagesImpl("getArchivedMessagesByTag/" + tag, null, callbacks);
    }

    @Override
    public void getArchivedMessagesByDate(Date start, Date end, MessagingGetArchivedMessagesCallbacks callbacks) {

        if (start == null) {
            throw new NullPointerException("Must specify start date.");
        }
        if (end == null) {
            throw new NullPointerException("Must specify end date.");
        }

        // Epoch milliseconds are divided down to whole seconds, truncating. Example: a start of
        // 5,999 ms and an end of 12,000 ms give "5-12".
        String dateRange = String.valueOf(start.getTime() / 1000) + "-" + String.valueOf(end.getTime() / 1000);
        getArchivedMessagesImpl("getArchivedMessagesByDate/" + dateRange, null, callbacks);
    }

    /**
     * The contact goes into the getArchivedMessagesByRecipient path.
     */
    @Override
    public void getArchivedMessagesByContact(String contact, MessagingGetArchivedMessagesCallbacks callbacks) {

        if (contact == null) {
            throw new NullPointerException("Must specify contact.");
        } else if (contact.isEmpty()) {
            throw new IllegalArgumentException("Must specify contact.");
        }
        getArchivedMessagesImpl("getArchivedMessagesByRecipient/" + contact, null, callbacks);
    }

    @Override
    public void getArchivedFileTransfers(final MessagingGetArchivedFileTransfersCallbacks callbacks) {
        getArchivedFileTransfersImpl("getArchivedFileTransfers", null, callbacks);
    }

    /**
     * Same paging as getArchivedMessagesImpl, but it reads "transfers" instead of "messages" and
     * builds archived file transfer objects.
     */
    private void getArchivedFileTransfersImpl(final String url, final String token, final MessagingGetArchivedFileTransfersCallbacks callbacks) {
        String queryString = "";
        if (token != null) {
            queryString = "?token=" + token;
        }
        sendRequestToPath(url + queryString, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {

                JSONObject result = new JSONObject();
                if (data instanceof JSONObject) {
                    result = (JSONObject) data;
                }

                String newToken = null;
                JSONArray jsonTransfers = null;
                int numTransfers = 0;

                try {
                    newToken = (String) result.opt("token");
                } catch (ClassCastException e) {
                    Log.w(TAG, "Unexpected data type for property 'token'", e);
                }

                try {
                    jsonTransfers = (JSONArray) result.opt("transfers");
                    numTransfers = jsonTransfers.length();
                } catch (Exception e) {
                    Log.w(TAG, "Unexpected data type for property 'transfers'", e);
                }

                final List<MessagingArchivedFileTransfer> transfers = new ArrayList<>();
                for (int i = 0; i < numTransfers; i++) {
                    transfers.add(new MessagingArchivedFileTransferImpl(MessagingImpl.this, (JSONObject) jsonTransfers.opt(i)));
                }
                Log.d(TAG, String.format("Get archived file transfers succeeded - received %d transfers.", numTransfers));
                if (callbacks != null) {
                    final String finalNewToken = newToken;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onResult(MessagingImpl.this, transfers, finalNewToken == null);
                        }
                    });
                }

                if (newToken != null) {
                    getArchivedFileTransfersImpl(url, newToken, callbacks);
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "getArchivedFileTransfers failed " + code + ":" + error);
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        }, true);
    }

    /**
     * Fetches the archived transfer's metadata and download url, then downloads on a new thread.
     * The downloader is built with archived true, so no "receivedFile" notice is sent, and the
     * transfer is not added to pendingFileDownloads.
     */
    @Override
    public void retrieveArchivedFile(String ftid, final File file, final MessagingFileDownloadCallbacks callbacks) {

        sendRequestToPath("retrieveArchivedFile/" + ftid, null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {

                JSONObject result = new JSONObject();
                if (data instanceof JSONObject) {
                    result = (JSONObject) data;
                }

                // content must be a JSON object; without it, the reads below fail with
                // NullPointerException.
                JSONObject transferDetails = (JSONObject) result.opt("content");
                String from = result.optString("from");
                String contentType = transferDetails.optString("contentType");
                String contentDisposition = null;
                // isNull is true both for a missing key and for JSON null, which keeps those
                // fields null; optString would give "" or "null" instead.
                if (!transferDetails.isNull("contentDisposition")) {
                    contentDisposition = transferDetails.optString("contentDisposition");
                }
                String fileName = transferDetails.optString("fileName");
                // optInt returns 0 when contentLength is absent.
                int fileSize = transferDetails.optInt("contentLength");
                String url = transferDetails.optString("url");
                String message = null;
                if (!transferDetails.isNull("message")) {
                    message = transferDetails.optString("message");
                }
                String subject = null;
                if (!transferDetails.isNull("subject")) {
                    subject = transferDetails.optString("subject");
                }
                List<String> recipients = new ArrayList<String>();
                JSONArray jsonRecipients = transferDetails.optJSONArray("recipients");
                if (jsonRecipients != null) {
                    for (int i = 0; i < jsonRecipients.length(); i++) {
                        recipients.add(jsonRecipients.optString(i));
                    }
                }
                // Direct casts, so a present msgId must be a string and a present submitted must
                // be a Long.
                String msgId = (String) transferDetails.opt("msgId");
                Long submitted = (Long) transferDetails.opt("submitted");

                MessagingReceivedFileDetailsImpl transfer = new MessagingReceivedFileDetailsImpl(ftid, from, contentType, contentDisposition, fileName, fileSize, message, subject, recipients, msgId, submitted);
                PendingFileDownload download = new PendingFileDownload(transfer, callbacks, file);
                MessagingFileDownloader downloader = new MessagingFileDownloader(url, download, true);
                // Linked before the thread starts, so the record holds its downloader.
                download.setDownloader(downloader);
                Thread t = new Thread(downloader, TAG + "-RetrieveArchivedFile");
                t.start();
            }

            @Override
            public void onSendError(final String code, final String error) {
                Log.w(TAG, "retrieveArchivedFile failed " + code + ":" + error);
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloadError(MessagingImpl.this, code, error);
                        }
                    });
                }
            }
        }, true);
    }

    /**
     * The caller already has the url and details, so the download starts at once with archived
     * true, without pending tracking or a "receivedFile" notice.
     */
    public void retrieveArchivedGroupChatFile(final MessagingReceivedFileDetailsImpl details, final MessagingFileDownloadCallbacks callbacks, final File file, String url) {

        PendingFileDownload download = new PendingFileDownload(details, callbacks, file);
        MessagingFileDownloader downloader = new MessagingFileDownloader(url, download, true);
        download.setDownloader(downloader);
        Thread t = new Thread(downloader, TAG + "-RetrieveArchivedChatFile");
        t.start();
    }

    @Override
    public void startRecordingConversation(String otherParty, String subject, MessagingGenericCallbacks callbacks) {
        recordConversationInternal(true, otherParty, subject, callbacks);
    }

    @Override
    public void stopRecordingConversation(String otherParty, String subject, MessagingGenericCallbacks callbacks) {
        recordConversationInternal(false, otherParty, subject, callbacks);
    }

    /**
     * otherParty is completed with defaultDomain for the request, but the raw value and subject
     * form the refresh key. A null or empty otherParty throws NullPointerException.
     */
    private void recordConversationInternal(final boolean start, final String otherParty, final String subject, final MessagingGenericCallbacks callbacks) {

        if (otherParty == null || otherParty.isEmpty()) {
            throw new NullPointerException("Must specify the other party of the conversation.");
        }

        JSONObject msg = new JSONObject();
        try {
            // A null subject is sent as an empty string.
            msg.put("otherParty", Util.fixDestination(otherParty, defaultDomain));
            if (subject != null) {
                msg.put("subject", subject);
            } else {
                msg.put("subject", "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        String path;
        // Stopping cancels the local refresh before the request, so refreshes end even if the stop
        // request fails.
        if (start) {
            path = "startRecording";
        } else {
            path = "stopRecording";
            cancelRecordingRefreshTask(otherParty, subject);
        }

        sendRequestToPath(path, msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                JSONObject output = new JSONObject();
                if (data instanceof JSONObject) {
                    output = (JSONObject) data;
                }
                Log.d(TAG, String.format("Start / stop recording succeeded - %s", output.toString()));
                doGenericCallbackSuccess(callbacks);
                // A start reply with a non-zero "refreshDelay", in seconds, schedules a repeating
                // start; a missing or zero value schedules nothing.
                if (start && output.has("refreshDelay") && output.optInt("refreshDelay") != 0) {
                    setRecordingRefreshTask(otherParty, subject, output.optInt("refreshDelay"));
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.d(TAG, "Start / stop recording failed");
                doGenericCallbackError(callbacks, code, error);
            }
        });
    }

    /**
     * Schedules startRecordingConversation to repeat every delay seconds, with null callbacks,
     * under the key "otherParty:subject". Each refresh's own success calls this again, and because
     * the key exists, the original task and its period stay.
     */
    private void setRecordingRefreshTask(final String otherParty, final String subject, int delay) {
        // Widened to long before multiplying, so delays over about 2.1 million seconds do not
        // overflow int. Example: 30 becomes 30,000 ms.
        long delayInMs = (long) delay * 1000;
        synchronized (recordingRefreshTasks) {
            // A null subject becomes the text "null" in the key, and cancelRecordingRefreshTask
            // builds the key the same way, so the two still match.
            final String key = otherParty + ":" + subject;
            if (!recordingRefreshTasks.containsKey(key)) {
                TimerTask refreshTask = new TimerTask() {
                    public void run() {
                        startRecordingConversation(otherParty, subject, null);
                    }
                };
                // The delay serves both as the wait before the first run and as the period between
                // runs.
                recordingRefreshTimer.schedule(refreshTask, delayInMs, delayInMs);
                recordingRefreshTasks.put(key, refreshTask);
            }
        }
    }

    /**
     * Removes and cancels only the task for this party and subject; a missing key is ignored.
     */
    private void cancelRecordingRefreshTask(String otherParty, String subject) {
        synchronized (recordingRefreshTasks) {
            final String key = otherParty + ":" + subject;
            TimerTask task = recordingRefreshTasks.remove(key);
            if (task != null) {
                task.cancel();
            }
        }
    }

    /**
     * Cancels every task, then the Timer itself, which ends the Timer thread.
     */
    private void cancelAllRecordingRefreshTasks() {
        synchronized (recordingRefreshTasks) {
            Collection<TimerTask> tasks = recordingRefreshTasks.values();
            for (TimerTask task : tasks) {
                task.cancel();
            }
            recordingRefreshTasks.clear();
            // After this, init must run again before a start reply can schedule refreshes.
            recordingRefreshTimer.cancel();
        }
    }

    /**
     * Returns false without storing anything when the interface is disabled. Otherwise the new
     * listener triggers subscription or push registration, and a pending push fetch runs now that
     * a listener exists; passing null leaves the push pending.
     */
    @Override
    public boolean setCallbacks(MessagingReceiveCallbacks callbacks) {
        if (!enabled) {
            Log.w(TAG, "API is disabled");
            return false;
        } else {
            this.messagingCallbacks = callbacks;
            subscribeWampAndPush();
            if (pendingPushNotification && this.messagingCallbacks != null) {
                pendingPushNotification = false;
                getMessages();
            }
            return true;
        }
    }

    /**
     * Receives both WAMP events and each item from getMessages. The routing order is file
     * transfer, chat-room event and RPC response by content type, then plain messages when no room
     * id is present, and room messages otherwise.
     */
    public void handleMessageEvent(Object event) {
        Log.d(TAG, "Received message");
        // Events that are not objects, and events arriving while no listener is set, are dropped
        // without any callback.
        if (messagingCallbacks != null && event instanceof JSONObject) {

            final JSONObject resultObject = (JSONObject) event;
            // The direct casts expect strings and a Long for submitted; other JSON types throw
            // ClassCastException.
            final String chatRoomId = (String) resultObject.opt("chatRoomId");
            final String contentType = (String) resultObject.opt("contentType");
            final String from = (String) resultObject.opt("from");
            final String fromDevice = (String) resultObject.opt("fromDevice");
            final String subject = (String) resultObject.opt("subject");
            final String msgId = (String) resultObject.opt("msgId");
            final Long submitted = (Long) resultObject.opt("submitted");
            final String toChatRoomId = (String) resultObject.opt("toChatRoomId");

            // File transfer events are matched first, even when a room id is present; the room ids
            // are passed on to handleFileTransferEvent.
            if (FILE_TRANSFER_CONTENT_TYPE.equalsIgnoreCase(contentType)) {

                handleFileTransferEvent(resultObject, from, toChatRoomId, chatRoomId, subject);
            } else if (GROUP_CHAT_ROOM_EVENT_CONTENT_TYPE.equalsIgnoreCase(contentType)) {

                handleGroupChatRoomEvent(resultObject);
            } else if (RPC_RESPONSE_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
                String content = (String) resultObject.opt("content");
                handleRpcResponse(new MessagingReceivedMessage(content, from, fromDevice, contentType, subject, msgId, submitted, Collections.singletonList(primaryAddress)));
            } else if (toChatRoomId == null && chatRoomId == null) {

                // Reached only for a non-reserved content type with neither room id. The message
                // is delivered with primaryAddress as its single recipient.
                final String content = (String) resultObject.opt("content");
                Log.d(TAG, String.format("Content - %s from %s", content, from));
                if (messagingCallbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            messagingCallbacks.onMessageReceived(MessagingImpl.this, new MessagingReceivedMessage(content, from, fromDevice, contentType, subject, msgId, submitted, Collections.singletonList(primaryAddress)));
                        }
                    });
                }
            } else {
                // Room messages go to group chat only when it reports ready; otherwise they are
                // dropped.
                final String content = (String) resultObject.opt("content");
                Log.d(TAG, String.format("Chat room %s. Content - %s from %s", toChatRoomId, content, from));
                if (groupChat.isReady()) {
                    groupChat.handleChatRoomMessage(toChatRoomId, chatRoomId, from, fromDevice, content, contentType, msgId, submitted);
                }
            }
        }
    }

    /**
     * Forwards the "content" object to group chat when it is ready; a missing object is logged and
     * skipped.
     */
    private void handleGroupChatRoomEvent(JSONObject resultObject) {
        if (groupChat.isReady()) {
            JSONObject eventDetails = (JSONObject) resultObject.opt("content");

            if (eventDetails == null) {
                Log.w(TAG, "Chat room event content did not contain a Map");
                return;
            }
            groupChat.handleGroupChatRoomEvent(eventDetails);
        }
    }

    /**
     * Empty or missing content is logged and skipped; while rpc is not ready, responses are
     * dropped.
     */
    private void handleRpcResponse(MessagingReceivedMessage message) {
        if (rpc.isReady()) {
            if (message.getContent() == null || message.getContent().isEmpty()) {
                Log.w(TAG, "RPC response did not contain a message body");
                return;
            }
            rpc.handleRPCResponse(message);
        }
    }

    /**
     * The sender side sees accept, downloaded, and aborted by the receiver; the receiver side sees
     * request, ready, and aborted by the sender. Every event needs a "content" object with string
     * state and serverId, otherwise it is logged and ignored. An unknown state falls through every
     * branch silently.
     */
    private void handleFileTransferEvent(final JSONObject resultObject, final String from, final String toChatRoomId, final String chatRoomId, String subject) {
        Log.d(TAG, "Received file transfer notification");
        JSONObject transferDetails = (JSONObject) resultObject.opt("content");

        if (transferDetails == null) {
            Log.w(TAG, "File transfer event content did not contain a Map");
            return;
        }

        String state = (String) transferDetails.opt("state");
        String serverId = (String) transferDetails.opt("serverId");

        if (state == null || serverId == null) {
            Log.w(TAG, "Invalid state (" + state + ") or serverId (" + serverId + ")");
            return;
        }
        String msgId = (String) resultObject.opt("msgId");
        Long timestamp = (Long) resultObject.opt("submitted");

        // Each branch compares the state with a FileTransferState name, ignoring case.
        if (FileTransferState.accept.name().equalsIgnoreCase(state)) {
            // The value is unboxed, so "accept" must be present as a boolean.
            final boolean accepted = (Boolean) transferDetails.opt("accept");

            // get rather than remove: the entry stays in place for a later downloaded or aborted
            // event.
            final PendingFileUpload upload = pendingFileUploads.get(serverId);
            if (upload == null) {
                Log.w(TAG, "Pending upload not present for ID " + serverId);

            } else if (accepted) {
                if (upload.callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            upload.callbacks.onMessagingFileAccepted(MessagingImpl.this, from);
                        }
                    });
                }
                // Without a url, acceptance is reported but no upload thread starts.
                if (transferDetails.has("url")) {
                    String url = transferDetails.opt("url").toString();
                    MessagingFileUploader uploader = new MessagingFileUploader(url, serverId, upload);
                    upload.setUploader(uploader);
                    new Thread(uploader, TAG + "-FileUploader").start();
                }
            } else {
                Log.d(TAG, "File transfer refused");
                if (upload.callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            upload.callbacks.onMessagingFileRejected(MessagingImpl.this, from);
                        }
                    });
                }
            }
        } else if (FileTransferState.request.name().equalsIgnoreCase(state)) {

            // The fields are cast directly, so contentLength must arrive as an Integer.
            String contentType = (String) transferDetails.opt("contentType");
            Integer contentLength = (Integer) transferDetails.opt("contentLength");
            String contentDisposition = (String) transferDetails.opt("contentDisposition");
            String fileName = (String) transferDetails.opt("fileName");
            String message = (String) transferDetails.opt("message");

            final MessagingReceivedFileDetailsImpl receivedDetails = new MessagingReceivedFileDetailsImpl(serverId, from, contentType, contentDisposition, fileName, contentLength, message, subject, Collections.singletonList(primaryAddress), msgId, timestamp);
            // Direct transfers go to the app listener; transfers tied to a room go to group chat,
            // if it was set up.
            if (toChatRoomId == null && chatRoomId == null) {
                if (messagingCallbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            messagingCallbacks.onFileAvailable(MessagingImpl.this, receivedDetails);
                        }
                    });
                }
            } else {
                if (groupChat != null) {
                    groupChat.handleFileAvailable(toChatRoomId, chatRoomId, from, receivedDetails);
                }
            }
        } else if (FileTransferState.ready.name().equalsIgnoreCase(state)) {

            // The url is required here, since toString on a missing value throws. A download
            // starts only if acceptFile registered the transfer with callbacks and a file.
            String url = transferDetails.opt("url").toString();
            PendingFileDownload download = pendingFileDownloads.get(serverId);
            if (download != null) {
                MessagingFileDownloader downloader = new MessagingFileDownloader(url, download);
                download.setDownloader(downloader);
                new Thread(downloader, TAG + "-FileDownloader").start();
            }
        } else if (FileTransferState.downloaded.name().equalsIgnoreCase(state)) {
            // Reported to the sender's callbacks; the pending upload entry stays in place.
            Log.d(TAG, "Peer downloaded file");

            final PendingFileUpload upload = pendingFileUploads.get(serverId);
            if (upload == null) {
                Log.w(TAG, "Pending upload not present for ID " + serverId);

            } else if (upload.callbacks != null) {
                Util.doCallback(TAG, new Runnable() {
                    public void run() {
                        upload.callbacks.onMessagingFileDownloaded(MessagingImpl.this, from);
                    }
                });
            }
        } else if (FileTransferState.aborted.name().equalsIgnoreCase(state)) {
            // senderInitiated must be present. It decides which side's state is torn down and
            // which acknowledgement is sent.
            boolean senderInitiated = (Boolean) transferDetails.opt("senderInitiated");
            if (!senderInitiated) {
                Log.d(TAG, "Receiver aborted file at remote end");
                // The receiver gave up: the sender's callbacks see a rejection, and then the
                // server gets an acknowledgement with senderInitiated false.
                final PendingFileUpload pendingUpload = pendingFileUploads.get(serverId);
                if (pendingUpload != null) {
                    if (pendingUpload.callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                pendingUpload.callbacks.onMessagingFileRejected(MessagingImpl.this, from);
                            }
                        });
                    }
                }
                JSONObject msg = new JSONObject();
                try {
                    msg.putOpt("serverId", serverId);
                    msg.putOpt("senderInitiated", false);
                    sendRequestToPath("abortAckFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object data) {
                            Log.d(TAG, "Successfully sent abort ack");
                        }

                        @Override
                        public void onSendError(String code, String error) {
                            Log.d(TAG, "Failed to send abort ack");
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to format message", e);
                }
            } else {
                Log.d(TAG, "Sender aborted file at remote end");
                // The sender gave up: the download entry is removed and its thread flagged to
                // stop, the receiver's callbacks get "Aborted", and an acknowledgement with
                // senderInitiated true follows.
                final PendingFileDownload pendingDownload = pendingFileDownloads.remove(serverId);
                if (pendingDownload != null) {
                    MessagingFileDownloader downloader = pendingDownload.getDownloader();
                    if (downloader != null) {
                        downloader.abortDownload();
                    }
                    if (pendingDownload.callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                pendingDownload.callbacks.onMessagingFileDownloadError(MessagingImpl.this, "Aborted", "The file transfer was aborted by the remote end");
                            }
                        });
                    }
                }
                JSONObject msg = new JSONObject();
                try {
                    msg.putOpt("serverId", serverId);
                    msg.putOpt("senderInitiated", true);
                    sendRequestToPath("abortAckFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object data) {
                            Log.d(TAG, "Successfully sent abort ack");
                        }

                        @Override
                        public void onSendError(String code, String error) {
                            Log.d(TAG, "Failed to send abort ack");
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to format message", e);
                }
            }
        }
    }

    /**
     * Called whenever a download ends. A transfer that was never registered, such as an archived
     * retrieval, only produces the warning.
     */
    private void tidyPendingDownload(String serverId) {
        PendingFileDownload download = pendingFileDownloads.remove(serverId);
        if (download == null) {
            Log.w(TAG, "Pending download not present for ID " + serverId);
        }
    }

    /**
     * Registers the push token only when the interface is enabled and ready, push is needed and
     * both identifiers are known; otherwise it returns silently. Whatever the outcome of the
     * request, subscribeForMessages runs next, and it subscribes only for a persistent connection.
     */
    private void sendRegistrationIdToBackend(final String regId, final String appArn) {

        // The parameters shadow the fields of the same names, and callers pass those fields.
        if (!enabled || !ready || (persistent && persistentInBackground) || appArn == null || regId == null) {
            return;
        }

        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("token", regId);
            msg.putOpt("appARN", appArn);
            msg.putOpt("device", deviceUuid);
            msg.putOpt("notificationMessage", "New message");
            msg.putOpt("expiry", registrationExpiry);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        sendRequestToPath("requestMessageNotification", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                if (data != null) {
                    Log.w(TAG, "requestMessageNotification success " + data.toString());
                    subscribeForMessages();
                } else {
                    Log.w(TAG, "requestMessageNotification success no data");
                    subscribeForMessages();
                }
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "requestMessageNotification failed " + code + ":" + error);
                subscribeForMessages();
            }
        });
    }

    /**
     * Sends this device's id to unregisterDevice; either outcome then completes the base
     * disconnect that disconnect deferred.
     */
    private void unregisterDevice() {
        JSONObject msg = new JSONObject();
        try {
            msg.putOpt("device", deviceUuid);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to format message", e);
            return;
        }
        sendRequestToPath("unregisterDevice", msg, "POST", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                Log.w(TAG, "unregisterDevice success");
                MessagingImpl.super.disconnect();
            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "unregisterDevice failed " + code + ":" + error);
                MessagingImpl.super.disconnect();
            }
        });
    }

    /**
     * Fetches stored messages at once when the interface is enabled and ready and a listener
     * exists; otherwise it records a pending fetch for onWampConnected or setCallbacks.
     */
    public void receivedPushNotification() {
        if (!enabled || !ready || messagingCallbacks == null) {
            pendingPushNotification = true;
        } else {
            getMessages();
        }
    }

    /**
     * Fetches this device's push and offline messages and feeds each to handleMessageEvent. It
     * repeats while the reply is non-empty, so a queue served in batches is drained until an empty
     * array comes back. A non-null reply is cast to JSONArray.
     */
    private void getMessages() {
        sendRequestToPath("getMessages/" + deviceUuid + "?types=push,offline", null, "GET", new NetworkCallbacks() {
            @Override
            public void onSendSuccess(Object data) {
                if (data != null) {
                    JSONArray list = (JSONArray) data;
                    Log.w(TAG, "getMessages success " + data.getClass());
                    // An empty array ends the repetition; a failed request is only logged.
                    if (list.length() > 0) {
                        for (int i = 0; i < list.length(); i++) {
                            handleMessageEvent(list.opt(i));
                        }
                        getMessages();
                    }
                } else {
                    Log.w(TAG, "getMessages success no data");
                }

            }

            @Override
            public void onSendError(String code, String error) {
                Log.w(TAG, "getMessages failed " + code + ":" + error);
            }
        }, false);
    }

    /**
     * Only a non-persistent setup, which relies on push, fetches messages on returning to the
     * foreground; the base class is notified afterwards.
     */
    @Override
    public void applicationWentForeground() {
        inBackground = false;
        /* Only used when API not persistent i.e. using push */
        if (enabled && ready && !persistent) {
            if (messagingCallbacks != null) {
                getMessages();
            }
        }
        super.applicationWentForeground();
    }

    /**
     * Records the state before delegating, and returns the base class's result.
     */
    @Override
    public boolean applicationWentBackground() {
        inBackground = true;
        return super.applicationWentBackground();
    }

    /**
     * Sends the file with an HTTP PUT to the url from the accept event and reports throttled
     * progress, then tells the server through "sendFile". It runs on its own thread.
     */
    private class MessagingFileUploader implements Runnable {

        private final String url;
        private final String serverId;
        private final MessagingFileSendDetails details;
        private final MessagingSendCallbacks callbacks;
        /**
         * Written by abortUpload from another thread and read in the copy loop, hence volatile.
         */
        private volatile boolean aborted;
        private final int fileSize;

        /**
         * Copies what it needs from the pending record, so the upload does not depend on the map
         * after it starts.
         */
        MessagingFileUploader(String url, String serverId, PendingFileUpload upload) {
            this.url = url;
            this.serverId = serverId;
            this.details = upload.details;
            this.callbacks = upload.callbacks;
            this.fileSize = upload.fileSize;
            this.aborted = false;
        }

        public void abortUpload() {
            aborted = true;
        }

        public void run() {
            final int contentLength = fileSize;
            HttpURLConnection conn = null;
            InputStream fis = null;

            try {
                // Opening the connection and all the I/O below throw into the shared catch, which
                // reports ProtocolError unless the upload was aborted.
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", details.getContentType());
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                // The declared length and the fixed-length streaming mode both use fileSize from
                // allocation time. If the file no longer holds that many bytes, the stream rejects
                // the write or close, and the catch reports ProtocolError.
                conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
                // Metadata header carrying the original file name along with the upload.
                conn.setRequestProperty("x-amz-meta-filename", details.getFile().getName());
                if (details.getContentDisposition() != null) {
                    conn.setRequestProperty("Content-Disposition", details.getContentDisposition());
                }
                conn.setFixedLengthStreamingMode(contentLength);
                OutputStream out = conn.getOutputStream();
                int n;
                // Reads 256 bytes per chunk, and the abort flag is checked once per chunk.
                byte[] buf = new byte[256];

                int totalBytesWritten = 0;
                fis = new FileInputStream(details.getFile());

                // Progress is reported once at zero before any bytes, at most once per 50 ms
                // during the loop, and once more with the final total.
                if (callbacks != null) {
                    final int finalTotalBytesWritten = totalBytesWritten;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileUploadProgress(MessagingImpl.this, contentLength, finalTotalBytesWritten);
                        }
                    });
                }
                long lastProgressCallback = System.nanoTime();

                while ((n = fis.read(buf)) != -1) {

                    // An abort closes the stream and returns without an error callback; the
                    // finally block still disconnects and closes the file.
                    if (aborted) {
                        out.close();
                        return;
                    }
                    out.write(buf, 0, n);
                    totalBytesWritten += n;

                    // Example: a chunk written 30 ms after the last report produces no callback;
                    // one written 55 ms after does, and the clock restarts.
                    if (callbacks != null && System.nanoTime() - lastProgressCallback >= TimeUnit.MILLISECONDS.toNanos(50)) {
                        final int finalTotalBytesWritten = totalBytesWritten;
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingFileUploadProgress(MessagingImpl.this, contentLength, finalTotalBytesWritten);
                            }
                        });
                        lastProgressCallback = System.nanoTime();
                    }
                }
                if (callbacks != null) {
                    final int finalTotalBytesWritten = totalBytesWritten;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileUploadProgress(MessagingImpl.this, contentLength, finalTotalBytesWritten);
                        }
                    });
                }
                // The response code is read only after the body is fully written and closed.
                out.close();

                int responseCode = conn.getResponseCode();
                Log.d(TAG, String.format("File upload response - %s", responseCode));

                // A 2xx status is followed by the "sendFile" request to the messaging service, and
                // only that request's failure reaches the app.
                if (responseCode >= 200 && responseCode < 300) {
                    Log.d(TAG, "File upload succeeded");
                    JSONObject msg = new JSONObject();
                    msg.putOpt("serverId", serverId);
                    sendRequestToPath("sendFile", msg, "POST", new NetworkCallbacks() {

                        @Override
                        public void onSendSuccess(Object data) {
                            Log.d(TAG, "Successfully notified messaging service of file upload");
                        }

                        @Override
                        public void onSendError(final String code, final String error) {
                            Log.d(TAG, "Failed to notify messaging service of file upload");
                            if (callbacks != null) {
                                Util.doCallback(TAG, new Runnable() {
                                    public void run() {
                                        callbacks.onMessagingError(MessagingImpl.this, code, error);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // A non-2xx status is reported as HttpError, with the code in the text.
                    Log.w(TAG, "File upload failed, http response code " + responseCode);
                    if (callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingError(MessagingImpl.this, "HttpError", String.format("Not a successful response - %d", responseCode));
                            }
                        });
                    }

                }
            } catch (Exception e) {
                // Once the abort flag is set, exceptions are logged nowhere and produce no
                // callback.
                if (!aborted) {
                    Log.w(TAG, "File upload exception", e);
                    if (callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingError(MessagingImpl.this, "ProtocolError", "Client protocol problem");
                            }
                        });
                    }
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.i(TAG, "Failed to close file upload input stream", e);
                    }
                }
            }
        }
    }

    /**
     * Fetches a transfer with HTTP GET into a newly created file, reports throttled progress, and
     * calls onMessagingFileDownloaded. Every exit path removes the transfer from
     * pendingFileDownloads.
     */
    private class MessagingFileDownloader implements Runnable {

        private final String url;
        private final MessagingReceivedFileDetailsImpl details;
        private final MessagingFileDownloadCallbacks callbacks;
        private final File file;
        private volatile boolean aborted;
        /**
         * True for archived retrievals, which skip the "receivedFile" notice.
         */
        private boolean archived;

        /**
         * Delegates to the two-argument constructor, which sets archived to false, and then
         * overrides it.
         */
        MessagingFileDownloader(String url, PendingFileDownload download, boolean archived) {
            this(url, download);
            this.archived = archived;
        }

        MessagingFileDownloader(String url, PendingFileDownload download) {
            this.url = url;
            this.details = download.details;
            this.callbacks = download.callbacks;
            this.file = download.file;
            this.aborted = false;
            this.archived = false;
        }

        public void abortDownload() {
            aborted = true;
        }

        public void run() {
            try {
                // createNewFile fails if the file exists, so an existing file is never
                // overwritten; that case is reported as FileExists.
                if (!file.createNewFile()) {
                    Log.d(TAG, "File " + file + " already exists");
                    if (callbacks != null)
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingFileDownloadError(MessagingImpl.this, "FileExists", "The specified file already exists");
                            }
                        });
                    tidyPendingDownload(details.getFileTransferId());
                    return;
                }
            } catch (IOException e) {
                Log.d(TAG, "Failed to create file to receive download", e);
                if (callbacks != null)
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloadError(MessagingImpl.this, "FileCouldNotBeCreated", "The specified file could not be created");
                        }
                    });
                tidyPendingDownload(details.getFileTransferId());
                return;
            }

            // The file exists by now, so canWrite checks permission on the real file.
            if (!file.canWrite()) {
                Log.d(TAG, "File " + file + " not writeable");
                if (callbacks != null)
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloadError(MessagingImpl.this, "FileNotWriteable", "The specified file cannot be written");
                        }
                    });
                tidyPendingDownload(details.getFileTransferId());
                return;
            }

            HttpURLConnection conn = null;
            OutputStream fos = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setUseCaches(false);
                conn.setDoInput(true);

                // The status is checked before the body is read, and on failure the empty file
                // created above is deleted.
                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    if (callbacks != null)
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingFileDownloadError(MessagingImpl.this, "HttpError", String.format("Not a successful response - %d", responseCode));
                            }
                        });
                    if (!file.delete()) {
                        Log.w(TAG, "Failed to delete downloaded file on http error");
                    }
                    return;
                }

                fos = new FileOutputStream(file);
                int n;
                byte[] buf = new byte[256];

                int totalBytesRead = 0;
                InputStream is = conn.getInputStream();

                final Integer fileSize;
                // getContentLength is -1 when the length is unknown, and progress then reports
                // null for the total.
                if (conn.getContentLength() < 0) {
                    fileSize = null;
                } else {
                    fileSize = conn.getContentLength();
                }

                if (callbacks != null) {
                    final int finalTotalBytesRead = totalBytesRead;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, finalTotalBytesRead);
                        }
                    });
                }
                long lastProgressCallback = System.nanoTime();

                while ((n = is.read(buf)) != -1) {

                    // An abort deletes the partial file and returns without a callback; the
                    // finally block still closes the stream and removes the pending entry.
                    if (aborted) {
                        if (!file.delete()) {
                            Log.w(TAG, "Failed to delete downloaded file on abort");
                        }
                        return;
                    }
                    fos.write(buf, 0, n);
                    totalBytesRead += n;

                    if (callbacks != null && System.nanoTime() - lastProgressCallback >= TimeUnit.MILLISECONDS.toNanos(50)) {
                        final int finalTotalBytesRead = totalBytesRead;
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, finalTotalBytesRead);
                            }
                        });
                        lastProgressCallback = System.nanoTime();
                    }

                }
                if (callbacks != null) {
                    final int finalTotalBytesRead = totalBytesRead;
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloadProgress(MessagingImpl.this, fileSize, finalTotalBytesRead);
                        }
                    });
                }
                Log.d(TAG, "File downloaded successfully");
                JSONObject msg = new JSONObject();
                msg.putOpt("serverId", details.getFileTransferId());
                // Only live transfers send the "receivedFile" notice to the messaging service, and
                // its result is only logged.
                if (!archived) {
                    sendRequestToPath("receivedFile", msg, "POST", new NetworkCallbacks() {
                        @Override
                        public void onSendSuccess(Object data) {
                            Log.d(TAG, "Successfully notified messaging service of file download");
                        }

                        @Override
                        public void onSendError(String code, String error) {
                            Log.d(TAG, "Failed to notify messaging service of file download");
                        }
                    });
                }
                // Success is reported right after the notice is sent, without waiting for its
                // reply.
                if (callbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        public void run() {
                            callbacks.onMessagingFileDownloaded(MessagingImpl.this, details, file);
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception deletes the partial file; the error callback is skipped when the
                // download was aborted.
                if (!file.delete()) {
                    Log.w(TAG, "Failed to delete downloaded file on exception");
                }
                if (!aborted) {
                    Log.w(TAG, "File download exception", e);
                    if (callbacks != null) {
                        Util.doCallback(TAG, new Runnable() {
                            public void run() {
                                callbacks.onMessagingFileDownloadError(MessagingImpl.this, "ProtocolError", "Client protocol problem");
                            }
                        });
                    }
                }
            } finally {
                // Runs on every exit from the second try block, including aborts and errors; the
                // earlier exits call tidyPendingDownload themselves.
                tidyPendingDownload(details.getFileTransferId());
                if (conn != null) {
                    conn.disconnect();
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.i(TAG, "Failed to close file download output stream", e);
                    }
                }
            }
        }
    }
}

/*
 * Stand-in for the video SDK's service modules (servers that can't be had here), behind the
 * bootstrap's interfaces of data/sdk.json: messaging and presence over WAMP v1 (the module sockets
 * {ws}/messaging and {ws}/presence, once setAccessToken named the user) or REST, contacts and group
 * chat over REST ({origem}/sdk/<module>/..., "Authorization: Bearer <access token>"), and the
 * conferencing service that the SDK calls by RPC over messaging (data/sdk.json's "conferencing"
 * address). Everything is kept in memory and computed from the requests: messages (delivered as
 * EVENTs to the recipients' sockets, queued while they have none), their archive, file transfers
 * (uploaded to and fetched from {origem}/sdk/files/<id>), contact lists, contact groups and
 * settings, chat rooms and their history, presentities and who watches them, conferences.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SdkModules {

    private static final String FILE = "application/x-quaroro-sdk-file-transfer";
    private static final String ROOM_EVENT = "application/x-quaroro-sdk-chat-room-event";
    private static final String RPC_REQUEST = "application/x-quaroro-sdk-rpc-request";
    private static final String RPC_RESPONSE = "application/x-quaroro-sdk-rpc-response";
    private static final Pattern PROC = Pattern.compile(".*/(messaging|presence)/v1\\.3/(.*)");
    private static final String GR = ";gr=urn:uuid:";
    private static final int MAX_PARTICIPANTS = 10;

    /** Topics each module socket subscribed to. */
    private static final Map<WebSocket, Set<String>> TOPICS = new HashMap<>();
    /** Watcher → watched user → the fields wanted (null: all). */
    private static final Map<String, Map<String, JsonArray>> WATCHES = new HashMap<>();
    private static final List<JsonObject> ARCHIVE = new ArrayList<>();
    private static final Map<String, List<JsonObject>> OFFLINE = new HashMap<>();
    private static final Map<String, JsonObject> TRANSFERS = new LinkedHashMap<>();
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, JsonObject> ROOMS = new LinkedHashMap<>();
    /** User → device → fields. */
    private static final Map<String, Map<String, JsonObject>> PRESENTITIES = new HashMap<>();
    /** "user/name" → addresses. */
    private static final Map<String, JsonArray> LISTS = new HashMap<>();
    private static final Map<String, JsonObject> SETTINGS = new HashMap<>();
    private static final Map<String, JsonObject> GROUPS = new LinkedHashMap<>();
    private static final Map<String, JsonObject> CONFERENCES = new HashMap<>();

    /** A refusal: its message is the code the SDK reports; the status is the REST answer's. */
    static final class Fault extends RuntimeException {
        final int status;

        Fault(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private SdkModules() {
    }

    /** SUBSCRIBE, UNSUBSCRIBE and the CALLs of messaging and presence on a module socket; false for the others. */
    static synchronized boolean wamp(WebSocket conn, JsonArray m) {
        int type = m.get(0).getAsInt();
        if (type == 5 || type == 6) {
            String topic = m.get(1).getAsString();
            Set<String> topics = TOPICS.computeIfAbsent(conn, k -> new HashSet<>());
            if (type == 6) {
                topics.remove(topic);
            } else if (topics.add(topic) && topic.contains("/message?device=") && OFFLINE.containsKey(user(conn))) {
                for (JsonObject e : OFFLINE.remove(user(conn))) {
                    conn.send(event(topic, e));
                    for (JsonObject a : ARCHIVE) {
                        if (a.get("msgId").equals(e.get("msgId"))) {
                            a.addProperty("status", "delivered");
                        }
                    }
                }
            }
            return true;
        }
        Matcher p = PROC.matcher(type == 2 ? m.get(2).getAsString() : "");
        if (!p.matches()) {
            return false;
        }
        try {
            if (user(conn) == null) {
                throw new Fault(401, "NotAuthorized");
            }
            JsonArray answer = new JsonArray();
            answer.add(3);
            answer.add(m.get(1));
            answer.add(handle(p.group(1), user(conn), null, p.group(2), m.size() > 3 ? m.get(3) : JsonNull.INSTANCE));
            conn.send(answer.toString());
        } catch (Fault f) {
            conn.send("[4," + m.get(1) + ",\"" + m.get(2).getAsString() + "#" + f.getMessage() + "\",\"" + f.getMessage() + "\"]");
        } catch (RuntimeException e) {
            conn.send("[4," + m.get(1) + ",\"" + m.get(2).getAsString() + "#InvalidContent\",\"" + e.getClass().getSimpleName() + "\"]");
        }
        return true;
    }

    /** A closed socket's subscriptions end; a presence socket's with the presentities it watched. */
    static synchronized void closed(WebSocket conn) {
        Set<String> topics = TOPICS.remove(conn);
        if (topics != null && topics.stream().anyMatch(t -> t.endsWith("/presence/v1.3/presentity"))) {
            WATCHES.remove(user(conn));
        }
    }

    /** REST: /sdk/<module>/<path> for a signed-in user, and /sdk/files/<id> (PUT, GET) for transfers. */
    static void register(HttpServer http) {
        http.createContext("/sdk/", ex -> {
            String[] path = ex.getRequestURI().getPath().substring(5).split("/", 2);
            String method = ex.getRequestMethod();
            byte[] body = StandIn.body(ex);
            if (path[0].equals("files") && path.length > 1) {
                synchronized (SdkModules.class) {
                    if (method.equals("PUT") && TRANSFERS.containsKey(path[1])) {
                        FILES.put(path[1], body);
                    }
                    body = FILES.get(path[1]);
                }
                StandIn.send(ex, body == null ? 404 : 200, "application/octet-stream", body == null ? new byte[0] : method.equals("PUT") ? new byte[0] : body);
                return;
            }
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String user = Wamp.TOKENS.get(auth.replaceFirst("^Bearer ", ""));
            String rel = path.length > 1 ? path[1] : "";
            if (ex.getRequestURI().getRawQuery() != null) {
                rel += "?" + ex.getRequestURI().getRawQuery();
            }
            try {
                if (user == null) {
                    throw new Fault(401, "NotAuthorized");
                }
                JsonElement in = body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                JsonElement out;
                synchronized (SdkModules.class) {
                    out = handle(path[0], user, method, rel, in);
                }
                StandIn.sendJson(ex, 200, out.toString());
            } catch (Fault f) {
                fail(ex, f.status, f.getMessage());
            } catch (RuntimeException e) {
                fail(ex, 400, "InvalidContent");
            }
        });
    }

    private static void fail(HttpExchange ex, int status, String code) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", code);
        StandIn.sendJson(ex, status, o.toString());
    }

    private static JsonElement handle(String module, String user, String method, String rel, JsonElement body) {
        int q = rel.indexOf('?');
        Map<String, String> query = new HashMap<>();
        for (String kv : q < 0 ? new String[0] : rel.substring(q + 1).split("&")) {
            try {
                query.put(kv.replaceFirst("=.*", ""), URLDecoder.decode(kv.replaceFirst("^[^=]*=?", ""), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        String[] path = (q < 0 ? rel : rel.substring(0, q)).split("/");
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        switch (module) {
            case "messaging":
                return messaging(user, path, in);
            case "presence":
                return presence(user, path[0], in);
            case "contacts":
                return path[0].equals("groups") ? groups(user, method, path, query, body) : contacts(user, method, path, body);
            case "chat":
                return chat(user, path, query, in);
            default:
                throw new Fault(404, "ResourceNotFound");
        }
    }

    // ----------------------------------------------------------------- messaging

    private static JsonElement messaging(String user, String[] path, JsonObject in) {
        String arg = path.length > 1 ? path[1] : "";
        switch (path[0]) {
            case "sendMessage":
                return send(user, in);
            case "allocateFile":
                return allocate(user, in);
            case "acceptFile":
            case "sendFile":
            case "receivedFile":
            case "abortFile":
                return transfer(user, path[0], in);
            case "recallMessage":
                return recall(user, in.get("msgid").getAsString());
            case "tagArchivedMessage":
                archived(user, arg).add("tags", in.getAsJsonArray("tags"));
                return new JsonObject();
            case "getArchivedMessage":
                return archived(user, arg);
            case "getArchivedMessages":
            case "getArchivedMessagesByTag":
            case "getArchivedMessagesByDate":
            case "getArchivedMessagesByRecipient":
                return archive(user, path[0], arg);
            case "getArchivedFileTransfers":
                return transfers(user);
            case "retrieveArchivedFile":
                return retrieve(user, arg);
            case "getMessages":
                JsonArray queued = new JsonArray();
                for (JsonObject e : OFFLINE.getOrDefault(user, new ArrayList<>())) {
                    queued.add(e);
                }
                OFFLINE.remove(user);
                return queued;
            case "startRecording":
            case "stopRecording":
            case "requestMessageNotification":
            case "unregisterDevice":
            case "abortAckFile":
                return new JsonObject();
            default:
                throw new Fault(404, "ResourceNotFound");
        }
    }

    private static JsonElement send(String user, JsonObject in) {
        String type = str(in, "contentType");
        JsonObject e = message(user, in, in.get("content"), type);
        if (RPC_REQUEST.equals(type) && rpc(user, in, e)) {
            return ack(e);
        }
        List<String> to = recipients(user, in);
        boolean offline = false;
        for (JsonElement mode : arr(in, "delivery_modes")) {
            offline |= !mode.getAsString().equals("immediate");
        }
        boolean pending = false;
        JsonArray users = new JsonArray();
        for (String r : to) {
            pending |= !deliver(r, e, offline);
            users.add(r.replaceFirst(";.*", ""));
        }
        JsonObject a = new JsonObject();
        a.add("msgId", e.get("msgId"));
        a.addProperty("from", user);
        a.add("to", users);
        copy(in, a, "subject", "content", "contentType");
        a.add("timestamp", e.get("submitted"));
        a.addProperty("status", pending ? "pending" : "delivered");
        a.add("tags", new JsonArray());
        ARCHIVE.add(a);
        JsonObject room = ROOMS.get(str(in, in.has("chatRoomId") ? "chatRoomId" : "toChatRoomId"));
        if (room != null) {
            JsonObject m = new JsonObject();
            m.addProperty("from", user);
            if (in.has("chatRoomId")) {
                m.add("to", users.get(0));
            }
            copy(in, m, "contentType", "content");
            history(room, "message", m);
        }
        return ack(e);
    }

    /** The event a message is delivered as. */
    private static JsonObject message(String user, JsonObject in, JsonElement content, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("from", user);
        copy(in, e, "fromDevice", "subject");
        e.add("content", content);
        if (type != null) {
            e.addProperty("contentType", type);
        }
        e.addProperty("msgId", UUID.randomUUID().toString());
        e.addProperty("submitted", System.currentTimeMillis());
        copy(in, e, "toChatRoomId", "chatRoomId");
        return e;
    }

    private static JsonObject ack(JsonObject e) {
        JsonObject o = new JsonObject();
        o.add("msgid", e.get("msgId"));
        o.add("submitted", e.get("submitted"));
        return o;
    }

    /** "to" (addresses), "toGroup" (the sender's contact lists), "toGroupId" (contact groups), "toChatRoomId" (the room's other members); "to" with "chatRoomId" must be room members. */
    private static List<String> recipients(String user, JsonObject in) {
        Set<String> to = new LinkedHashSet<>();
        for (JsonElement a : arr(in, "to")) {
            to.add(address(a.getAsString()));
        }
        for (JsonElement g : arr(in, "toGroup")) {
            JsonArray list = LISTS.get(user + "/" + g.getAsString());
            if (list == null) {
                throw new Fault(404, "ResourceNotFound");
            }
            for (JsonElement a : list) {
                to.add(a.getAsString());
            }
        }
        for (JsonElement g : arr(in, "toGroupId")) {
            to.addAll(members(group(user, g.getAsString())));
        }
        String roomId = str(in, "toChatRoomId") != null ? str(in, "toChatRoomId") : str(in, "chatRoomId");
        if (roomId != null) {
            JsonArray members = room(user, roomId).getAsJsonArray("members");
            if (in.has("toChatRoomId")) {
                for (JsonElement a : members) {
                    to.add(a.getAsString());
                }
                to.remove(user);
            }
            for (String a : to) {
                if (!members.contains(new JsonPrimitive(a.replaceFirst(";.*", "")))) {
                    throw new Fault(403, "NotAMember");
                }
            }
        }
        if (to.isEmpty()) {
            throw new Fault(400, "MissingDestination");
        }
        return new ArrayList<>(to);
    }

    /** Sends an event to the messaging sockets of an address (one device with ";gr=urn:uuid:X"); queues it when none is open and offline delivery is asked. */
    private static boolean deliver(String to, JsonObject e, boolean offline) {
        String user = to.replaceFirst(";.*", "");
        String device = to.contains(GR) ? to.substring(to.indexOf(GR) + GR.length()) : null;
        boolean sent = false;
        for (Map.Entry<WebSocket, Set<String>> s : TOPICS.entrySet()) {
            for (String t : s.getValue()) {
                if (user.equals(user(s.getKey())) && s.getKey().isOpen() && t.contains("/message?device=")
                        && (device == null || t.endsWith("=" + device))) {
                    s.getKey().send(event(t, e));
                    sent = true;
                }
            }
        }
        if (!sent && offline) {
            OFFLINE.computeIfAbsent(user, k -> new ArrayList<>()).add(e);
        }
        return sent;
    }

    private static JsonObject recall(String user, String msgId) {
        JsonObject a = archived(user, msgId);
        if (!user.equals(str(a, "from"))) {
            throw new Fault(403, "NotSender");
        }
        boolean unread = false;
        for (List<JsonObject> queue : OFFLINE.values()) {
            unread |= queue.removeIf(e -> msgId.equals(str(e, "msgId")));
        }
        if (unread) {
            ARCHIVE.remove(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("unread", unread);
        return o;
    }

    private static boolean mine(String user, JsonObject a) {
        return user.equals(str(a, "from")) || a.getAsJsonArray("to").contains(new JsonPrimitive(user));
    }

    private static JsonObject archived(String user, String msgId) {
        for (JsonObject a : ARCHIVE) {
            if (msgId.equals(str(a, "msgId")) && mine(user, a)) {
                return a;
            }
        }
        throw new Fault(404, "ResourceNotFound");
    }

    private static JsonObject archive(String user, String kind, String arg) {
        JsonArray out = new JsonArray();
        for (JsonObject a : ARCHIVE) {
            long seconds = a.get("timestamp").getAsLong() / 1000;
            boolean wanted = mine(user, a);
            if (kind.endsWith("ByTag")) {
                wanted &= a.getAsJsonArray("tags").contains(new JsonPrimitive(arg));
            } else if (kind.endsWith("ByDate")) {
                String[] range = arg.split("-");
                wanted &= seconds >= Long.parseLong(range[0]) && seconds <= Long.parseLong(range[1]);
            } else if (kind.endsWith("ByRecipient")) {
                wanted &= a.getAsJsonArray("to").contains(new JsonPrimitive(address(arg))) || address(arg).equals(str(a, "from"));
            }
            if (wanted) {
                out.add(a);
            }
        }
        JsonObject o = new JsonObject();
        o.add("messages", out);
        return o;
    }

    // ------------------------------------------------------------ file transfers

    private static JsonObject allocate(String user, JsonObject in) {
        List<String> to = recipients(user, in);
        String id = UUID.randomUUID().toString();
        JsonObject content = new JsonObject();
        content.addProperty("state", "request");
        content.addProperty("serverId", id);
        copy(in, content, "contentType", "contentLength", "contentDisposition", "fileName", "message");
        JsonObject offer = message(user, in, content, FILE);
        JsonObject t = new JsonObject();
        t.add("offer", offer);
        JsonObject status = new JsonObject();
        for (String r : to) {
            status.addProperty(r.replaceFirst(";.*", ""), "pending");
        }
        t.add("recipients", status);
        t.add("accepted", new JsonArray());
        TRANSFERS.put(id, t);
        for (String r : to) {
            deliver(r, offer, true);
        }
        JsonObject room = ROOMS.get(str(offer, offer.has("chatRoomId") ? "chatRoomId" : "toChatRoomId"));
        if (room != null) {
            JsonObject f = new JsonObject();
            copy(in, f, "contentType", "contentDisposition", "fileName", "message");
            f.add("fileSize", in.get("contentLength"));
            f.addProperty("from", user);
            f.addProperty("ftEventId", id);
            history(room, "file", f);
        }
        JsonObject o = new JsonObject();
        o.addProperty("serverId", id);
        return o;
    }

    private static String url(String id) {
        return StandIn.origin() + "/sdk/files/" + id;
    }

    /** A state change of a transfer, told to one side by the other. */
    private static void tell(JsonObject t, String to, String from, String state, String key, Object value) {
        JsonObject c = new JsonObject();
        c.addProperty("state", state);
        c.add("serverId", t.getAsJsonObject("offer").getAsJsonObject("content").get("serverId"));
        if (key != null) {
            c.add(key, StandIn.GSON.toJsonTree(value));
        }
        JsonObject e = new JsonObject();
        e.addProperty("from", from);
        e.addProperty("contentType", FILE);
        e.add("content", c);
        e.add("msgId", t.getAsJsonObject("offer").get("msgId"));
        e.addProperty("submitted", System.currentTimeMillis());
        deliver(to, e, true);
    }

    private static JsonObject transfer(String user, String step, JsonObject in) {
        String id = String.valueOf(str(in, "serverId"));
        JsonObject t = TRANSFERS.get(id);
        JsonObject status = t == null ? new JsonObject() : t.getAsJsonObject("recipients");
        String sender = t == null ? null : str(t.getAsJsonObject("offer"), "from");
        boolean fromSender = user.equals(sender);
        if (t == null || !fromSender && !status.has(user)) {
            throw new Fault(404, "ResourceNotFound");
        }
        String senderDevice = t.getAsJsonObject("offer").has("fromDevice") ? str(t.getAsJsonObject("offer"), "fromDevice") : sender;
        switch (step) {
            case "acceptFile":
                if (!in.get("accept").getAsBoolean()) {
                    status.addProperty(user, "rejected");
                    tell(t, senderDevice, user, "accept", "accept", false);
                    break;
                }
                t.getAsJsonArray("accepted").add(user);
                if (FILES.containsKey(id)) {
                    tell(t, user, sender, "ready", "url", url(id));
                }
                JsonObject c = new JsonObject();
                c.addProperty("state", "accept");
                c.add("serverId", new JsonPrimitive(id));
                c.addProperty("accept", true);
                if (!t.has("url") && !FILES.containsKey(id)) {
                    t.addProperty("url", url(id));
                    c.addProperty("url", url(id));
                }
                JsonObject e = new JsonObject();
                e.addProperty("from", user);
                e.addProperty("contentType", FILE);
                e.add("content", c);
                e.addProperty("submitted", System.currentTimeMillis());
                deliver(senderDevice, e, true);
                break;
            case "sendFile":
                if (!fromSender || !FILES.containsKey(id)) {
                    throw new Fault(409, "FileNotUploaded");
                }
                for (JsonElement r : t.getAsJsonArray("accepted")) {
                    tell(t, r.getAsString(), sender, "ready", "url", url(id));
                }
                break;
            case "receivedFile":
                status.addProperty(user, "complete");
                tell(t, senderDevice, user, "downloaded", null, null);
                break;
            default: // abortFile
                for (String r : fromSender ? status.keySet() : Collections.singleton(user)) {
                    if (status.get(r).getAsString().equals("pending")) {
                        status.addProperty(r, "aborted");
                        tell(t, fromSender ? r : senderDevice, user, "aborted", "senderInitiated", fromSender);
                    }
                }
        }
        return new JsonObject();
    }

    private static JsonObject visibleTransfer(String user, String id) {
        JsonObject t = TRANSFERS.get(id);
        if (t == null || !FILES.containsKey(id) || !user.equals(str(t.getAsJsonObject("offer"), "from"))
                && !t.getAsJsonObject("recipients").has(user)) {
            throw new Fault(404, "ResourceNotFound");
        }
        return t;
    }

    private static JsonObject transfers(String user) {
        JsonArray out = new JsonArray();
        for (String id : TRANSFERS.keySet()) {
            try {
                JsonObject offer = visibleTransfer(user, id).getAsJsonObject("offer");
                JsonObject c = offer.getAsJsonObject("content");
                JsonObject o = new JsonObject();
                o.addProperty("ftId", id);
                copy(offer, o, "from", "subject");
                copy(c, o, "message", "fileName", "contentType", "contentDisposition");
                o.add("fileSize", c.get("contentLength"));
                o.add("timestamp", offer.get("submitted"));
                o.add("recipients", TRANSFERS.get(id).get("recipients"));
                out.add(o);
            } catch (Fault notHers) {
                // someone else's, or not uploaded
            }
        }
        JsonObject o = new JsonObject();
        o.add("transfers", out);
        return o;
    }

    private static JsonObject retrieve(String user, String id) {
        JsonObject t = visibleTransfer(user, id);
        JsonObject offer = t.getAsJsonObject("offer");
        JsonObject c = offer.getAsJsonObject("content").deepCopy();
        c.remove("state");
        c.addProperty("url", url(id));
        JsonArray recipients = new JsonArray();
        for (String r : t.getAsJsonObject("recipients").keySet()) {
            recipients.add(r);
        }
        c.add("recipients", recipients);
        copy(offer, c, "msgId", "submitted", "subject");
        JsonObject o = new JsonObject();
        o.add("from", offer.get("from"));
        o.add("content", c);
        return o;
    }

    // ------------------------------------------------------------- conferencing

    /** An RPC request to the stand-in's conferencing service, answered to the calling device. */
    private static boolean rpc(String user, JsonObject in, JsonObject e) {
        String service;
        try {
            service = StandIn.json("sdk.json").getAsJsonObject().get("conferencing").getAsString();
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        JsonArray to = arr(in, "to");
        if (to.size() != 1 || !to.get(0).getAsString().equals(service)) {
            return false;
        }
        JsonObject request = JsonParser.parseString(e.get("content").getAsString()).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.add("id", request.get("id"));
        try {
            if (!"conferencing".equals(str(request, "service"))) {
                throw new Fault(404, "UnknownService");
            }
            answer.add("result", conference(user, str(request, "method"), request.getAsJsonObject("params"), service));
        } catch (Fault f) {
            answer.addProperty("error", f.getMessage());
        }
        JsonObject r = new JsonObject();
        r.addProperty("from", service);
        r.addProperty("content", answer.toString());
        r.addProperty("contentType", RPC_RESPONSE);
        r.addProperty("msgId", UUID.randomUUID().toString());
        r.addProperty("submitted", System.currentTimeMillis());
        deliver(in.has("fromDevice") ? str(in, "fromDevice") : user, r, false);
        return true;
    }

    private static JsonObject conference(String user, String method, JsonObject p, String service) {
        JsonObject out = new JsonObject();
        if ("createConference".equals(method)) {
            if ("group".equals(str(p, "type"))) {
                group(user, str(p, "groupId"));
            }
            String id = "conf" + (CONFERENCES.size() + 1);
            JsonObject c = new JsonObject();
            c.addProperty("owner", user);
            for (String k : new String[]{"participants", "muted", "banned"}) {
                c.add(k, new JsonArray());
            }
            CONFERENCES.put(id, c);
            out.addProperty("id", id);
            return out;
        }
        String id = str(p, p.has("id") ? "id" : "conferenceId");
        JsonObject c = CONFERENCES.get(id);
        if ("getConferenceDetails".equals(method)) {
            out.addProperty("conferenceExists", c != null);
            if (c != null) {
                JsonObject d = new JsonObject();
                d.addProperty("numParticipants", c.getAsJsonArray("participants").size());
                d.addProperty("maxParticipants", MAX_PARTICIPANTS);
                out.add("conferenceDetails", d);
            }
            return out;
        }
        if (c == null) {
            throw new Fault(404, "ConferenceNotFound");
        }
        JsonArray participants = c.getAsJsonArray("participants");
        JsonArray banned = c.getAsJsonArray("banned");
        JsonPrimitive me = new JsonPrimitive(user);
        if ("joinConference".equals(method)) {
            if (banned.contains(me)) {
                throw new Fault(403, "Banned");
            } else if (!participants.contains(me) && participants.size() >= MAX_PARTICIPANTS) {
                throw new Fault(403, "ConferenceFull");
            } else if (!participants.contains(me)) {
                participants.add(me);
            }
            out.addProperty("focusRpc", service);
            out.addProperty("focusWebrtc", service.replaceFirst("@", "-" + id + "@"));
            return out;
        } else if ("getBannedAddresses".equals(method)) {
            out.add("addresses", banned);
            return out;
        } else if (!user.equals(str(c, "owner"))) {
            throw new Fault(403, "NotOwner");
        }
        JsonArray addresses = arr(p, "addresses");
        for (JsonElement a : addresses) {
            if ((method.equals("kick") || method.equals("mute")) && !participants.contains(a)) {
                throw new Fault(404, "NotParticipant");
            }
        }
        for (JsonElement a : addresses) {
            switch (method) {
                case "ban":
                    banned.add(a);
                    participants.remove(a);
                    break;
                case "unban":
                    banned.remove(a);
                    break;
                case "kick":
                    participants.remove(a);
                    break;
                case "mute":
                    c.getAsJsonArray("muted").add(a);
                    break;
                default:
                    throw new Fault(404, "UnknownMethod");
            }
        }
        return out;
    }

    // ----------------------------------------------------------------- group chat

    private static JsonObject room(String user, String id) {
        JsonObject r = ROOMS.get(id);
        if (r == null || !r.getAsJsonArray("members").contains(new JsonPrimitive(user))) {
            throw new Fault(404, "ResourceNotFound");
        }
        return r;
    }

    private static void history(JsonObject room, String kind, JsonObject what) {
        JsonObject h = new JsonObject();
        h.addProperty("timestamp", System.currentTimeMillis());
        h.add(kind, what);
        room.getAsJsonArray("history").add(h);
    }

    /** Tells a member of a room event ("addedToChatRoom", "chatRoomUpdated"). */
    private static void roomEvent(String user, JsonObject room, String event, String to) {
        JsonObject c = new JsonObject();
        c.addProperty("event", event);
        copy(room, c, "roomId", "subject", "groupId");
        if (!room.has("groupId")) {
            c.add("members", room.get("members"));
        }
        deliver(to, message(user, new JsonObject(), c, ROOM_EVENT), true);
    }

    private static JsonElement chat(String user, String[] path, Map<String, String> query, JsonObject in) {
        if (path.length == 2 && path[0].equals("rooms") && path[1].equals("create")) {
            JsonObject r = new JsonObject();
            String id = UUID.randomUUID().toString();
            r.addProperty("roomId", id);
            copy(in, r, "subject", "groupId");
            r.addProperty("creator", user);
            r.addProperty("created", System.currentTimeMillis());
            Set<String> members = new LinkedHashSet<>();
            members.add(user);
            if (in.has("groupId")) {
                members.addAll(members(group(user, str(in, "groupId"))));
            }
            for (JsonElement a : arr(in, "members")) {
                members.add(address(a.getAsString()));
            }
            r.add("members", StandIn.GSON.toJsonTree(members));
            r.add("everyone", r.get("members").deepCopy());
            r.add("history", new JsonArray());
            ROOMS.put(id, r);
            for (String m : members) {
                if (!m.equals(user)) {
                    roomEvent(user, r, "addedToChatRoom", m);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("roomId", id);
            return o;
        } else if (path[0].equals("rooms")) {
            JsonObject r = room(user, path[1]);
            JsonArray members = r.getAsJsonArray("members");
            JsonObject update = new JsonObject();
            update.addProperty("user", user);
            switch (path.length > 2 ? path[2] : "") {
                case "":
                    JsonObject o = new JsonObject();
                    copy(r, o, "subject", "groupId", "members");
                    return o;
                case "update":
                    copy(in, r, "subject");
                    copy(in, update, "subject");
                    JsonArray added = new JsonArray();
                    for (JsonElement a : arr(in, "additionalMembers")) {
                        if (!members.contains(a)) {
                            members.add(a);
                            added.add(a);
                            r.getAsJsonArray("everyone").add(a);
                        }
                    }
                    update.add("added", added);
                    history(r, "update", update);
                    for (JsonElement m : members) {
                        if (!m.getAsString().equals(user)) {
                            roomEvent(user, r, added.contains(m) ? "addedToChatRoom" : "chatRoomUpdated", m.getAsString());
                        }
                    }
                    return new JsonObject();
                case "removeSelf":
                    members.remove(new JsonPrimitive(user));
                    update.add("removed", StandIn.GSON.toJsonTree(new String[]{user}));
                    history(r, "update", update);
                    for (JsonElement m : members) {
                        roomEvent(user, r, "chatRoomUpdated", m.getAsString());
                    }
                    return new JsonObject();
                case "startRecording":
                    JsonObject refresh = new JsonObject();
                    refresh.addProperty("refreshDelay", 300);
                    return refresh;
                case "stopRecording":
                    return new JsonObject();
                default:
                    throw new Fault(404, "ResourceNotFound");
            }
        } else if (path[0].equals("archiveRooms")) {
            long start = Long.parseLong(query.get("start"));
            boolean before = "before".equals(query.get("direction"));
            JsonObject o = new JsonObject();
            JsonArray out = new JsonArray();
            if (path.length == 1) {
                for (JsonObject r : ROOMS.values()) {
                    long created = r.get("created").getAsLong();
                    if (r.getAsJsonArray("everyone").contains(new JsonPrimitive(user)) && (before ? created <= start : created >= start)
                            && String.valueOf(query.get("groupId")).equals(String.valueOf(str(r, "groupId")))) {
                        JsonObject d = new JsonObject();
                        copy(r, d, "roomId", "created", "creator", "groupId");
                        d.add("initialSubject", r.get("subject") == null ? JsonNull.INSTANCE : r.get("subject"));
                        d.add("initialMembers", r.get("everyone"));
                        out.add(d);
                    }
                }
                o.add("rooms", out);
                return o;
            }
            JsonObject r = ROOMS.get(path[1]);
            if (r == null || !r.getAsJsonArray("everyone").contains(new JsonPrimitive(user))) {
                throw new Fault(404, "ResourceNotFound");
            } else if (path.length > 3 && path[2].equals("file")) {
                return retrieve(user, path[3]);
            }
            for (JsonElement h : r.getAsJsonArray("history")) {
                long at = h.getAsJsonObject().get("timestamp").getAsLong();
                if (before ? at <= start : at >= start) {
                    out.add(h);
                }
            }
            o.add("events", out);
            return o;
        }
        throw new Fault(404, "ResourceNotFound");
    }

    // ------------------------------------------------------------------- contacts

    private static JsonElement contacts(String user, String method, String[] path, JsonElement body) {
        if (path[0].equals("settings")) {
            if ("PUT".equals(method)) {
                SETTINGS.put(user, body.getAsJsonObject());
            }
            return SETTINGS.getOrDefault(user, new JsonObject());
        } else if (!path[0].equals("lists") || path.length < 2) {
            throw new Fault(404, "ResourceNotFound");
        }
        String key = user + "/" + path[1];
        JsonArray list = LISTS.get(key);
        String op = path.length > 2 ? path[2] : method;
        if (op.equals("PUT") || op.equals("add")) {
            list = op.equals("PUT") || list == null ? new JsonArray() : list;
            LISTS.put(key, list);
            for (JsonElement a : body.getAsJsonArray()) {
                if (!list.contains(new JsonPrimitive(address(a.getAsString())))) {
                    list.add(address(a.getAsString()));
                }
            }
            return new JsonObject();
        } else if (list == null) {
            throw new Fault(404, "ResourceNotFound");
        } else if (op.equals("remove")) {
            for (JsonElement a : body.getAsJsonArray()) {
                list.remove(new JsonPrimitive(address(a.getAsString())));
            }
        } else if (op.equals("DELETE")) {
            LISTS.remove(key);
        } else {
            return list;
        }
        return new JsonObject();
    }

    /** A contact group the user owns or belongs to (any status, for shared groups). */
    private static JsonObject group(String user, String id) {
        JsonObject g = GROUPS.get(String.valueOf(id));
        if (g == null || !user.equals(str(g, "owner")) && !(str(g, "type").equals("shared") && g.getAsJsonObject("contacts").has(user))) {
            throw new Fault(404, "ResourceNotFound");
        }
        return g;
    }

    /** The group's contacts, and for shared groups only those accepted. */
    private static List<String> members(JsonObject g) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> c : g.getAsJsonObject("contacts").entrySet()) {
            if (!"pending".equals(str(c.getValue().getAsJsonObject(), "status")) && !"invited".equals(str(c.getValue().getAsJsonObject(), "status"))) {
                out.add(c.getKey());
            }
        }
        return out;
    }

    private static JsonObject summary(JsonObject g) {
        JsonObject o = new JsonObject();
        copy(g, o, "group_id", "label", "type");
        return o;
    }

    private static JsonElement groups(String user, String method, String[] path, Map<String, String> query, JsonElement body) {
        boolean pending = "true".equals(query.get("pending"));
        if (path.length == 1 && "POST".equals(method)) {
            JsonObject in = body.getAsJsonObject();
            JsonObject g = new JsonObject();
            g.addProperty("group_id", "g" + (GROUPS.size() + 1));
            g.add("label", in.get("label"));
            g.add("type", in.get("type"));
            g.addProperty("owner", user);
            g.add("contacts", new JsonObject());
            if (str(in, "type").equals("shared")) {
                g.getAsJsonObject("contacts").add(user, contact(user, "owner", "accepted"));
            }
            GROUPS.put(str(g, "group_id"), g);
            return summary(g);
        } else if (path.length == 1) {
            JsonArray out = new JsonArray();
            for (JsonObject g : GROUPS.values()) {
                JsonObject c = g.getAsJsonObject("contacts").getAsJsonObject(user);
                boolean accepted = user.equals(str(g, "owner")) || c != null && "accepted".equals(str(c, "status"));
                if (pending ? c != null && !accepted : accepted) {
                    out.add(summary(g));
                }
            }
            return out;
        }
        JsonObject g = group(user, path[1]);
        JsonObject contacts = g.getAsJsonObject("contacts");
        boolean shared = str(g, "type").equals("shared");
        boolean owner = user.equals(str(g, "owner"));
        String op = path.length > 2 ? path[2] : "rename";
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (op.equals("details")) {
            return summary(g);
        } else if (op.equals("contacts")) {
            JsonArray out = new JsonArray();
            for (Map.Entry<String, JsonElement> c : contacts.entrySet()) {
                if (!pending || "pending".equals(str(c.getValue().getAsJsonObject(), "status"))) {
                    out.add(c.getValue());
                }
            }
            JsonObject o = new JsonObject();
            o.add("type", g.get("type"));
            o.add("contacts", out);
            return o;
        } else if (op.equals("contact")) {
            JsonObject c = contacts.getAsJsonObject(address(path[3]));
            if (c == null) {
                throw new Fault(404, "ResourceNotFound");
            }
            JsonObject o = new JsonObject();
            o.add("type", g.get("type"));
            o.add("contact", c);
            return o;
        } else if (op.equals("join") || op.equals("leave")) {
            if (!shared || op.equals("leave") && owner) {
                throw new Fault(403, "NotAllowed");
            } else if (op.equals("leave")) {
                contacts.remove(user);
            } else {
                JsonObject c = contacts.getAsJsonObject(user);
                contacts.add(user, contact(user, str(in, "type"), c != null && "invited".equals(str(c, "status")) ? "accepted" : "pending"));
            }
        } else if (op.equals("removecontacts") && !owner && body.getAsJsonArray().size() == 1
                && user.equals(address(body.getAsJsonArray().get(0).getAsString()))) {
            contacts.remove(user);
        } else if (!owner) {
            throw new Fault(403, "NotOwner");
        } else if (op.equals("rename")) {
            g.add("label", in.get("label"));
        } else if (op.equals("addcontacts")) {
            for (JsonElement a : body.getAsJsonArray()) {
                String address = address(str(a.getAsJsonObject(), "address"));
                contacts.add(address, shared ? contact(address, "member", "invited") : contact(address, null, null));
            }
        } else if (op.equals("removecontacts")) {
            for (JsonElement a : body.getAsJsonArray()) {
                contacts.remove(address(a.getAsString()));
            }
        } else if (op.equals("updatecontact") && contacts.has(address(str(in, "address")))) {
            JsonObject c = contacts.getAsJsonObject(address(str(in, "address")));
            copy(in, c, "status", "type");
        } else {
            throw new Fault(404, "ResourceNotFound");
        }
        return new JsonObject();
    }

    private static JsonObject contact(String address, String type, String status) {
        JsonObject c = new JsonObject();
        c.addProperty("address", address);
        if (type != null) {
            c.addProperty("type", type);
            c.addProperty("status", status);
        }
        return c;
    }

    // ------------------------------------------------------------------- presence

    private static JsonElement presence(String user, String op, JsonObject in) {
        Map<String, JsonObject> devices = PRESENTITIES.computeIfAbsent(user, k -> new HashMap<>());
        String device = String.valueOf(str(in, "device"));
        JsonArray fields = in.has("fields") && in.get("fields").isJsonArray() ? in.getAsJsonArray("fields") : null;
        switch (op) {
            case "setPresentity":
            case "refreshPresentity":
                JsonObject own = devices.computeIfAbsent(device, k -> new JsonObject());
                for (Map.Entry<String, JsonElement> f : in.getAsJsonObject("fields").entrySet()) {
                    if (f.getValue().isJsonNull() || f.getValue().getAsString().isEmpty()) {
                        own.remove(f.getKey());
                    } else {
                        own.add(f.getKey(), f.getValue());
                    }
                }
                publish(user);
                return new JsonObject();
            case "deletePresentity":
                devices.remove(device);
                publish(user);
                return new JsonObject();
            case "getPresentities":
            case "getAllPresentities":
                JsonArray out = new JsonArray();
                for (String u : watched(user, in)) {
                    for (Map.Entry<String, JsonObject> d : PRESENTITIES.getOrDefault(u, new HashMap<>()).entrySet()) {
                        if (op.equals("getAllPresentities")) {
                            out.add(presentity(u + ";device=" + d.getKey(), d.getValue(), fields));
                        }
                    }
                    if (op.equals("getPresentities") && !PRESENTITIES.getOrDefault(u, new HashMap<>()).isEmpty()) {
                        out.add(presentity(u, merged(u), fields));
                    }
                }
                return out;
            case "subscribe":
                for (String u : watched(user, in)) {
                    WATCHES.computeIfAbsent(user, k -> new HashMap<>()).put(u, fields);
                    if (!PRESENTITIES.getOrDefault(u, new HashMap<>()).isEmpty()) {
                        notify(user, presentity(u, merged(u), fields));
                    }
                }
                return new JsonObject();
            case "unsubscribe":
                for (String u : watched(user, in)) {
                    WATCHES.getOrDefault(user, new HashMap<>()).remove(u);
                }
                return new JsonObject();
            default:
                throw new Fault(404, "ResourceNotFound");
        }
    }

    /** The users a presence request names: "users"/"addresses", "groups" (contact lists) or "groupIds". */
    private static Set<String> watched(String user, JsonObject in) {
        Set<String> users = new LinkedHashSet<>();
        for (JsonElement a : arr(in, in.has("users") ? "users" : "addresses")) {
            users.add(address(a.getAsString()));
        }
        for (JsonElement g : arr(in, "groups")) {
            for (JsonElement a : LISTS.getOrDefault(user + "/" + g.getAsString(), new JsonArray())) {
                users.add(a.getAsString());
            }
        }
        for (JsonElement g : arr(in, "groupIds")) {
            users.addAll(members(group(user, g.getAsString())));
        }
        return users;
    }

    private static JsonObject merged(String user) {
        JsonObject all = new JsonObject();
        for (JsonObject d : PRESENTITIES.getOrDefault(user, new HashMap<>()).values()) {
            for (Map.Entry<String, JsonElement> f : d.entrySet()) {
                all.add(f.getKey(), f.getValue());
            }
        }
        return all;
    }

    private static JsonObject presentity(String user, JsonObject fields, JsonArray wanted) {
        JsonObject p = new JsonObject();
        p.addProperty("user", user);
        JsonObject f = new JsonObject();
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            if (wanted == null || wanted.contains(new JsonPrimitive(e.getKey()))) {
                f.add(e.getKey(), e.getValue());
            }
        }
        p.add("fields", f);
        return p;
    }

    /** Tells everyone watching the user of the user's presentity. */
    private static void publish(String user) {
        for (Map.Entry<String, Map<String, JsonArray>> w : WATCHES.entrySet()) {
            if (w.getValue().containsKey(user)) {
                notify(w.getKey(), presentity(user, merged(user), w.getValue().get(user)));
            }
        }
    }

    private static void notify(String watcher, JsonObject presentity) {
        JsonArray payload = new JsonArray();
        payload.add(presentity);
        for (Map.Entry<WebSocket, Set<String>> s : TOPICS.entrySet()) {
            for (String t : s.getValue()) {
                if (watcher.equals(user(s.getKey())) && s.getKey().isOpen() && t.endsWith("/presence/v1.3/presentity")) {
                    s.getKey().send(event(t, payload));
                }
            }
        }
    }

    // -------------------------------------------------------------------- helpers

    private static String user(WebSocket conn) {
        JsonElement a = ((JsonObject) conn.getAttachment()).get("address");
        return a == null ? null : a.getAsString();
    }

    private static String event(String topic, JsonElement payload) {
        JsonArray e = new JsonArray();
        e.add(8);
        e.add(topic);
        e.add(payload);
        return e.toString();
    }

    /** An address with the default domain when it has none. */
    private static String address(String a) {
        if (a.contains("@")) {
            return a;
        }
        try {
            return a + "@" + StandIn.json("sdk.json").getAsJsonObject().getAsJsonObject("bootstrap").get("defaultDomain").getAsString();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k));
            }
        }
    }
}

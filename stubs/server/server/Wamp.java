/*
 * Stand-in for the video SDK's sign-in server (wss://sdk.quaroro.com/auth/v1.3): WAMP v1 over a
 * websocket on the port after the HTTP one. WELCOME on open; CALLs of requestMechanisms (PLAIN),
 * requestAuthentication (PLAIN, RFC 4616, an app user "client..." with a password, under an API key
 * of data/sdk.json) and getBootstrapConfig (data/sdk.json's bootstrap with this user's address
 * and a fresh access token); module sessions' setAccessToken accepts only tokens it handed out.
 * The module sockets' other messages (messaging, presence: subscriptions and calls) go to SdkModules.
 * A socket on the path /sip (subprotocol "sip") carries SIP instead (Sip).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class Wamp extends WebSocketServer {

    /** Access token handed out → the signed-in user's address. */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean ok;

    Wamp(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(new Draft_6455(Collections.emptyList(),
                Arrays.asList(new Protocol("wamp"), new Protocol("sip"), new Protocol("")))));
        setReuseAddr(false);
        setDaemon(true);
    }

    /** Starts and tells whether the port could be bound. */
    boolean startAndWait() {
        start();
        try {
            started.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ok;
    }

    @Override
    public void onStart() {
        ok = true;
        started.countDown();
        // The library's selector can drop the write interest that a send from a worker has just set,
        // when it finishes the previous write at that moment; a frame left queued is asked for again.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stand-in-writes");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> {
            for (WebSocket conn : getConnections()) {
                try {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                } catch (RuntimeException e) {
                    // closed meanwhile
                }
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new JsonObject());
        JsonObject state = conn.getAttachment();
        state.addProperty("path", handshake.getResourceDescriptor());
        if (handshake.getResourceDescriptor().endsWith("/sip")) {
            return; // SIP over websocket (Sip): no WELCOME
        }
        conn.send("[0,\"" + UUID.randomUUID() + "\",1,\"stand-in\"]");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        SdkModules.closed(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (((JsonObject) conn.getAttachment()).get("path").getAsString().endsWith("/sip")) {
            try {
                Sip.onMessage(conn, message);
            } catch (Exception e) {
                conn.close(1011, e.getClass().getSimpleName());
            }
            return;
        }
        JsonArray m = JsonParser.parseString(message).getAsJsonArray();
        if (SdkModules.wamp(conn, m) || m.get(0).getAsInt() != 2) {
            return;
        }
        String id = m.get(1).getAsString();
        String proc = m.get(2).getAsString();
        JsonObject state = conn.getAttachment();
        try {
            JsonElement result;
            if (proc.endsWith("/requestMechanisms")) {
                result = JsonParser.parseString("[\"PLAIN\"]");
            } else if (proc.endsWith("/requestAuthentication")) {
                result = authenticate(state, m.get(3).getAsJsonObject());
            } else if (proc.endsWith("/getBootstrapConfig") && state.has("user")) {
                String token = UUID.randomUUID().toString();
                JsonObject boot = StandIn.json("sdk.json").getAsJsonObject().getAsJsonObject("bootstrap").deepCopy();
                String domain = boot.get("defaultDomain").getAsString();
                boot.addProperty("accessToken", token);
                boot.addProperty("primaryAddress", state.get("user").getAsString() + "@" + domain);
                TOKENS.put(token, boot.get("primaryAddress").getAsString());
                result = boot;
            } else if (proc.endsWith("/setAccessToken") && TOKENS.containsKey(m.get(3).getAsString())) {
                state.addProperty("address", TOKENS.get(m.get(3).getAsString()));
                result = JsonParser.parseString("true");
            } else {
                conn.send("[4,\"" + id + "\",\"" + proc + "#NotAuthorized\",\"recusado\"]");
                return;
            }
            JsonArray answer = new JsonArray();
            answer.add(3);
            answer.add(id);
            answer.add(result);
            conn.send(answer.toString());
        } catch (Exception e) {
            conn.send("[4,\"" + id + "\",\"" + proc + "#InvalidContent\",\"" + e.getClass().getSimpleName() + "\"]");
        }
    }

    /** PLAIN: authzid NUL user NUL password; the API key of the URL must be one of data/sdk.json. */
    private static JsonElement authenticate(JsonObject state, JsonObject arg) throws Exception {
        String[] plain = new String(Base64.getDecoder().decode(arg.get("response").getAsString()), StandardCharsets.UTF_8).split("\u0000", -1);
        String path = state.get("path").getAsString();
        String key = path.replaceFirst(".*[?&]apiKey=([^&]*).*", "$1");
        boolean keyOk = path.contains("apiKey=") && StandIn.json("sdk.json").getAsJsonObject().getAsJsonArray("apiKeys").contains(new com.google.gson.JsonPrimitive(key));
        boolean ok = "PLAIN".equals(arg.get("mechanism").getAsString()) && keyOk && plain.length == 3
                && plain[1].startsWith("client.") && !plain[2].isEmpty();
        if (ok) {
            state.addProperty("user", plain[1]);
        }
        return JsonParser.parseString(ok ? "{\"type\":\"success\"}" : "{\"type\":\"failure\"}");
    }
}

// Replacement for the SDK's native library quaroro-jni (libwebsockets inside, not available here),
// loaded as Robolectric shadows the way the host loads native code: the websocket natives of
// WebsocketHandler hand on to okhttp's WebSocket. As with libwebsockets, the socket's events are
// queued and raised as WebsocketHandler's callbacks from serviceNDK, on the SDK's JNI thread.
package com.quaroro.jni;

import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Connects websockets through one shared OkHttp client, built by initialiseNDK with the PEM file's
 * certificates as trust anchors when a file is given, so clientConnectNDK returns 0 until that has
 * run. Each connection gets an id counting up from 1, and its listener only queues events.
 * serviceNDK later delivers those events by reflectively invoking WebsocketHandler's static
 * callbacks of the same name. For two seconds after opening, events stay queued while the client
 * is neither in WebsocketHandler.clients nor has accepted a callback, and a close or error event
 * drops the connection. A requested write then raises onClientWriteable, and clientSendNDK sends
 * the bytes as a UTF-8 text frame.
 */
@Implements(WebsocketHandler.class)
public class ShadowWebsocketHandler {
    /** A client the SDK has not registered yet gets its events again for this long. */
    private static final long UNCLAIMED_MS = 2000;

    static volatile OkHttpClient http;
    private static String userAgent;
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Connection> connections = new ConcurrentHashMap<Long, Connection>();

    private static class Connection {
        WebSocket socket;
        final Queue<Object[]> events = new ConcurrentLinkedQueue<Object[]>();
        volatile boolean writeRequested;
        boolean claimed;
        final long opened = System.currentTimeMillis();
    }

    /** The CA certificates of the PEM file, or the JVM's own when there is none. */
    @Implementation
    protected static boolean initialiseNDK(String certFile, String useragent) {
        userAgent = useragent;
        OkHttpClient.Builder b = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).pingInterval(30, TimeUnit.SECONDS);
        if (certFile != null) {
            try (InputStream in = new FileInputStream(certFile)) {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                int i = 0;
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    ks.setCertificateEntry("ca" + i++, c);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                TrustManager[] tms = tmf.getTrustManagers();
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, tms, null);
                b.sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) tms[0]);
            } catch (Exception e) {
                return false;
            }
        }
        http = b.build();
        return true;
    }

    static Request.Builder request(String url, String protocol) {
        Request.Builder b = new Request.Builder().url(url).header("User-Agent", userAgent == null ? "" : userAgent);
        if (protocol != null && !protocol.isEmpty()) b.header("Sec-WebSocket-Protocol", protocol);
        return b;
    }

    @Implementation
    protected static long clientConnectNDK(String address, int port, int ssl, String path, String host, String origin, String protocol) {
        if (http == null) return 0;
        final long id = nextId.getAndIncrement();
        final Connection c = new Connection();
        Request.Builder b;
        try {
            b = request((ssl != 0 ? "wss://" : "ws://") + address + ":" + port + path, protocol);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        if (origin != null && !origin.isEmpty()) b.header("Origin", origin);
        connections.put(id, c);
        c.socket = http.newWebSocket(b.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                c.events.add(new Object[]{"onClientEstablished"});
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                c.events.add(new Object[]{"onClientReceive", text.getBytes(StandardCharsets.UTF_8)});
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                c.events.add(new Object[]{"onClientReceive", bytes.toByteArray()});
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                c.events.add(new Object[]{"onClientClosed"});
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                c.events.add(new Object[]{"onClientError"});
            }
        });
        return id;
    }

    @Implementation
    protected static int clientRequestWriteNDK(long clientID) {
        Connection c = connections.get(clientID);
        if (c == null) return -1;
        c.writeRequested = true;
        return 0;
    }

    @Implementation
    protected static int clientSendNDK(long clientID, byte[] message, long userData) {
        Connection c = connections.get(clientID);
        if (c == null || !c.socket.send(new String(message, StandardCharsets.UTF_8))) return -1;
        return message.length;
    }

    /**
     * Raises the queued events and the requested writes. A writeable callback that refuses the
     * client (it was disconnected) closes the socket, as libwebsockets does.
     */
    @Implementation
    protected static int serviceNDK(int timeout) {
        for (Map.Entry<Long, Connection> e : connections.entrySet()) {
            long id = e.getKey();
            Connection c = e.getValue();
            Object[] ev;
            while ((ev = c.events.peek()) != null) {
                if (!c.claimed && !registered(id) && System.currentTimeMillis() - c.opened < UNCLAIMED_MS) {
                    break; // an error or close before the SDK registered the client would be lost
                }
                int rc = ev.length == 1 ? call((String) ev[0], id) : call("onClientReceive", ev[1], id, 0);
                if (rc < 0 && !c.claimed && System.currentTimeMillis() - c.opened < UNCLAIMED_MS) {
                    break; // the SDK registers the client only after the connect returned
                }
                c.claimed |= rc >= 0;
                c.events.poll();
                if (ev[0].equals("onClientClosed") || ev[0].equals("onClientError")) {
                    connections.remove(id);
                }
            }
            while (c.writeRequested && connections.containsKey(id)) {
                c.writeRequested = false;
                if (call("onClientWriteable", id, 0L) < 0) {
                    c.socket.close(1000, null);
                }
            }
        }
        return 0;
    }

    @Implementation
    protected static void closeNDK() {
        for (Connection c : connections.values()) {
            c.socket.cancel();
        }
        connections.clear();
    }

    /** Whether the SDK has put the client in WebsocketHandler.clients yet. */
    private static boolean registered(long id) {
        try {
            Field f = WebsocketHandler.class.getDeclaredField("clients");
            f.setAccessible(true);
            return ((Map<?, ?>) f.get(null)).containsKey(id);
        } catch (Exception e) {
            return true;
        }
    }

    private static int call(String name, Object... args) {
        try {
            for (Method m : WebsocketHandler.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return (Integer) m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("quaroro-jni", "Callback " + name + " failed", e);
        }
        return -1;
    }
}

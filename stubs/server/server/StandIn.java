/*
 * Stand-in for the bank's servers (a host that can't be had here): one small HTTP server on a free
 * loopback port, plus the websocket server of the video SDK on the next port. It answers from its
 * own data files (stubs/server/data) and the request, in the shapes the app's callers parse.
 * Start: StandIn.start() (tests: the surefire listener StandInListener), or its main method. It
 * sets the system property integrador.servidor to its origin, which points the app's URLs here.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIn {

    public static final String PROPERTY = "integrador.servidor";
    public static final Gson GSON = new Gson();
    private static String origin;

    private StandIn() {
    }

    /** Starts the stand-in once per JVM and returns its origin (http://127.0.0.1:PORT). */
    public static synchronized String start() throws IOException {
        if (origin != null) {
            return origin;
        }
        for (int attempt = 0; ; attempt++) {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            int port = http.getAddress().getPort();
            Wamp wamp = new Wamp(port + 1);
            if (!wamp.startAndWait() && attempt < 20) {
                http.stop(0);
                continue;
            }
            origin = "http://127.0.0.1:" + port;
            http.createContext("/", new Content());
            Services.register(http);
            Banking.register(http);
            Quotes.register(http);
            Token.register(http);
            Kit.register(http);
            SdkModules.register(http);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            System.setProperty(PROPERTY, origin);
            return origin;
        }
    }

    private static int port() {
        return Integer.parseInt(origin.substring(origin.lastIndexOf(':') + 1));
    }

    public static String origin() {
        return origin;
    }

    /** What the app last sent under this key (reports, push choices, broker calls), or null. */
    public static JsonElement received(String key) {
        return Services.RECEIVED.get(key);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** A file of the stand-in's data (stubs/server/data). */
    public static File data(String name) {
        File dir = new File(System.getProperty("user.dir"), "stubs/server/data");
        return new File(dir, name);
    }

    /** A JSON data file, with {origem} replaced by the stand-in's origin. */
    public static JsonElement json(String name) throws IOException {
        return JsonParser.parseString(text(name));
    }

    public static String text(String name) throws IOException {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8).replace("{origem}", origin)
                .replace("{ws}", origin.replaceFirst("^http", "ws").replaceFirst("\\d+$", "") + (port() + 1));
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    public static JsonElement jsonBody(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8));
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                try {
                    q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return q;
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body instanceof String ? (String) body : GSON.toJson(body));
    }
}

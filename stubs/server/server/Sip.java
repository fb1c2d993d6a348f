/*
 * Stand-in for the video SDK's SIP service (the bootstrap's interfaces.webrtc.wsEndpoints, {ws}/sip):
 * SIP over websocket (RFC 7118), one message a text frame, answering the calls the app makes. An
 * INVITE is challenged (401 Digest, qop=auth) and its retry checked against the bootstrap's webrtc
 * credentials in data/sdk.json (MD5, RFC 2617); then 180 and, after a short ring, 200 OK with a To
 * tag, a Contact and an SDP answer mirroring the offer (directions flipped, setup:active, own ICE
 * credentials). ACK is taken, BYE gets 200, CANCEL of a ringing call 200 and 487. No media flows.
 * The offer of an accepted INVITE and each BYE are kept for StandIn.received ("INVITE/user", "BYE/user").
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Sip {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ScheduledExecutorService RING = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-sip");
        t.setDaemon(true);
        return t;
    });
    private static final String CONTACT = "<sip:stand-in@127.0.0.1;transport=ws>";
    /** Call-ID to its call. */
    private static final Map<String, Call> CALLS = new ConcurrentHashMap<>();

    private static class Call {
        final String nonce = random(), tag = random();
        Msg invite;
        ScheduledFuture<?> answer;
    }

    /** One SIP message: start line, headers in order, body. */
    private static class Msg {
        String start;
        final List<String[]> headers = new ArrayList<>();
        String body = "";

        String get(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        Msg add(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }

        /** A response with the request's Via, From, To (with our tag, past 100), Call-ID and CSeq. */
        Msg response(int status, String reason, String tag) {
            Msg r = new Msg();
            r.start = "SIP/2.0 " + status + " " + reason;
            for (String[] h : headers) {
                if (h[0].matches("(?i)via|from|to|call-id|cseq")) {
                    boolean tagged = h[0].equalsIgnoreCase("to") && status > 100 && !h[1].matches(".*;\\s*tag=.*");
                    r.add(h[0], tagged ? h[1] + ";tag=" + tag : h[1]);
                }
            }
            return r;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(start).append("\r\n");
            for (String[] h : headers) {
                sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            return sb.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n")
                    .append(body).toString();
        }
    }

    private static String random() {
        return new BigInteger(64, RANDOM).toString(36);
    }

    private static Msg parse(String text) {
        Msg m = new Msg();
        int split = text.indexOf("\r\n\r\n");
        m.body = split < 0 ? "" : text.substring(split + 4);
        String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
        m.start = lines[0];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                m.add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return m;
    }

    static void onMessage(WebSocket conn, String text) throws IOException {
        Msg m = parse(text);
        if (m.start.startsWith("SIP/")) {
            return;
        }
        String method = m.start.substring(0, m.start.indexOf(' '));
        String callId = String.valueOf(m.get("Call-ID"));
        Call c = CALLS.get(callId);
        switch (method) {
            case "INVITE":
                invite(conn, m, callId);
                return;
            case "ACK":
                return;
            case "BYE":
                // The call is looked up by Call-ID alone, so a BYE is accepted whatever its From
                // and To tags. In RFC 3261, a dialog is identified by Call-ID together with both
                // tags, and a BYE that matches no dialog gets 481.
                CALLS.remove(callId);
                if (c != null) {
                    Services.RECEIVED.put("BYE/" + user(m.get("To")), new JsonPrimitive(callId));
                }
                conn.send(m.response(c == null ? 481 : 200, c == null ? "Call Does Not Exist" : "OK", "").toString());
                return;
            case "CANCEL":
                // CANCEL is matched to the call by Call-ID only, while RFC 3261 matches a CANCEL
                // to its INVITE transaction by the Via branch and the other request fields.
                conn.send(m.response(c == null ? 481 : 200, c == null ? "Call Does Not Exist" : "OK", c == null ? random() : c.tag).toString());
                if (c != null && c.answer != null && c.answer.cancel(false)) {
                    CALLS.remove(callId);
                    conn.send(c.invite.response(487, "Request Terminated", c.tag).toString());
                }
                return;
            case "OPTIONS":
            case "UPDATE":
                conn.send(m.response(200, "OK", c == null ? random() : c.tag).toString());
                return;
            default:
                conn.send(m.response(501, "Not Implemented", random()).toString());
        }
    }

    private static void invite(WebSocket conn, Msg m, String callId) throws IOException {
        Call c = CALLS.computeIfAbsent(callId, k -> new Call());
        String to = String.valueOf(m.get("To"));
        if (to.matches(".*;\\s*tag=.*")) {
            // re-INVITE of an answered call
            boolean known = to.endsWith("tag=" + c.tag) && c.answer != null && c.answer.isDone();
            conn.send((known ? ok(m, c) : m.response(481, "Call Does Not Exist", c.tag)).toString());
            return;
        }
        JsonObject boot = StandIn.json("sdk.json").getAsJsonObject().getAsJsonObject("bootstrap");
        String realm = boot.get("defaultDomain").getAsString();
        String authorization = m.get("Authorization");
        if (authorization == null) {
            conn.send(m.response(401, "Unauthorized", c.tag).add("WWW-Authenticate", "Digest realm=\"" + realm
                    + "\", nonce=\"" + c.nonce + "\", qop=\"auth\", algorithm=MD5").toString());
            return;
        }
        JsonObject cred = boot.getAsJsonObject("interfaces").getAsJsonObject("webrtc").getAsJsonObject("credentials");
        Map<String, String> p = new HashMap<>();
        Matcher kv = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(authorization);
        while (kv.find()) {
            p.put(kv.group(1), kv.group(3) != null ? kv.group(3) : kv.group(2));
        }
        String uri = m.start.split(" ")[1];
        String ha1 = md5(cred.get("username").getAsString() + ":" + realm + ":" + cred.get("password").getAsString());
        String ha2 = md5("INVITE:" + uri);
        String expected = "auth".equals(p.get("qop"))
                ? md5(ha1 + ":" + c.nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                : md5(ha1 + ":" + c.nonce + ":" + ha2);
        if (!cred.get("username").getAsString().equals(p.get("username")) || !realm.equals(p.get("realm"))
                || !c.nonce.equals(p.get("nonce")) || !uri.equals(p.get("uri")) || !expected.equals(p.get("response"))) {
            CALLS.remove(callId);
            conn.send(m.response(403, "Forbidden", c.tag).toString());
            return;
        }
        c.invite = m;
        Services.RECEIVED.put("INVITE/" + user(m.start), new JsonPrimitive(m.body));
        conn.send(m.response(180, "Ringing", c.tag).add("Contact", CONTACT).toString());
        // The 200 OK is sent once, after 500 ms. RFC 3261 has a UAS core resend a 2xx to INVITE,
        // starting at T1 and doubling up to T2, until the ACK arrives; this stub never does that,
        // since it ignores ACK.
        c.answer = RING.schedule(() -> conn.send(ok(m, c).toString()), 500, TimeUnit.MILLISECONDS);
    }

    private static Msg ok(Msg invite, Call c) {
        Msg r = invite.response(200, "OK", c.tag).add("Contact", CONTACT).add("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE");
        r.add("Content-Type", "application/sdp");
        r.body = answer(invite.body);
        return r;
    }

    /** The offer as an echo peer answers it: directions flipped, setup:active, own ICE ufrag/pwd. */
    private static String answer(String offer) {
        String ufrag = random(), pwd = random() + random();
        StringBuilder sb = new StringBuilder();
        for (String l : offer.split("\r?\n")) {
            if (l.startsWith("a=candidate:") || l.isEmpty()) {
                continue;
            }
            l = l.equals("a=sendonly") ? "a=recvonly" : l.equals("a=recvonly") ? "a=sendonly"
                    : l.startsWith("a=setup:") ? "a=setup:active"
                    : l.startsWith("a=ice-ufrag:") ? "a=ice-ufrag:" + ufrag
                    : l.startsWith("a=ice-pwd:") ? "a=ice-pwd:" + pwd : l;
            sb.append(l).append("\r\n");
            if (l.startsWith("a=mid:")) {
                sb.append("a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0\r\n");
            }
        }
        return sb.toString();
    }

    /** The user part of the first SIP URI in a header or start line. */
    private static String user(String s) {
        return String.valueOf(s).replaceFirst("^.*?sips?:([^@;>]*)@.*$", "$1");
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

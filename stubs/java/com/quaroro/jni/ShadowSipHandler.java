// Replacement for the SDK's native library quaroro-jni (a SIP stack inside, not available here),
// loaded as Robolectric shadows the way the host loads native code: a small SIP user agent over a
// websocket (RFC 7118, subprotocol "sip", okhttp's WebSocket) doing what SipHandler's natives ask:
// INVITE with the SDP and the custom headers, digest authentication with the given credentials,
// provisional/200/ACK, BYE and CANCEL, incoming INVITE/re-INVITE/BYE/CANCEL, REGISTER, REFER and
// NOTIFY for transfers, and raising SipHandler's callbacks. Handles (invite, rdata, sdp, regc,
// ev_sub) are keys of a table. It runs on the SDK's JNI thread; socket events are handed to it.
package com.quaroro.jni;

import android.util.Log;

import com.quaroro.acisionsdk.impl.sip.SipCustomHeader;
import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.impl.sip.SipInviteDetails;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

@Implements(SipHandler.class)
public class ShadowSipHandler {
    private static final String TAG = "quaroro-jni-sip";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, UPDATE, REFER, NOTIFY";

    private static String userAgent = "";
    private static String url;
    private static WebSocket socket;
    private static boolean connected, everConnected, closing;
    private static long reconnectAt;
    private static final String viaHost = random(8) + ".invalid";
    private static long nextHandle = 1;
    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();

    /** One INVITE dialog, outgoing or incoming. */
    static class Invite {
        long handle;
        SipInviteDetails details;
        boolean outgoing, early, confirmed, terminated;
        String callId, localTag, remoteTag, localUri, remoteUri, remoteTarget, dialogId;
        List<String> routes = new ArrayList<String>();
        int cseq = 1, authTries;
        SipMessage invite;          // the last INVITE sent (outgoing) or received
        SipMessage pendingReinvite; // an incoming re-INVITE waiting for its answer
        boolean localReinvite;
        String localSdp;
        long sessionRefreshAt, sessionExpiry;
        final List<Long> owned = new ArrayList<Long>();

        WebrtcSessionImpl session() {
            return details == null ? null : details.info;
        }
    }

    private static class Registration {
        String from, to, contact, username, password, serverUrl, callId = random(16), tag = random(8);
        int cseq = 1, expires, authTries;
        String extraContactParams = "";
        long refreshAt;
        boolean ended;
    }

    private static class Subscription {
        Invite invite;
        boolean incoming; // a REFER we received: we send the NOTIFYs
    }

    private static String random(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static synchronized long handle(Object o) {
        long h = nextHandle++;
        handles.put(h, o);
        return h;
    }

    private static long owned(Invite inv, Object o) {
        long h = handle(o);
        if (inv != null) inv.owned.add(h);
        return h;
    }

    // ---- setup and transport

    @Implementation
    protected static boolean setupNDK(String serviceDomain, String useragent) {
        userAgent = useragent;
        return true;
    }

    @Implementation
    protected static boolean transportInitialiseNDK(String proxyHost) {
        url = proxyHost;
        closing = false;
        everConnected = false;
        return connect();
    }

    @Implementation
    protected static boolean transportUpdateURLNDK(String proxyHost) {
        url = proxyHost;
        if (socket != null) socket.close(1000, null); // reconnects to the new URL
        return true;
    }

    @Implementation
    protected static void transportDisconnectNDK() {
        closing = true;
        if (socket != null) socket.close(1000, null);
        socket = null;
        connected = false;
    }

    private static boolean connect() {
        if (ShadowWebsocketHandler.http == null || url == null) return false;
        try {
            socket = ShadowWebsocketHandler.http.newWebSocket(ShadowWebsocketHandler.request(url, "sip").build(),
                    new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket ws, Response response) {
                            onJni(new Runnable() {
                                public void run() {
                                    if (ws != socket) return;
                                    connected = true;
                                    callPrivate(everConnected ? "onTransportReconnected" : "onTransportConnected");
                                    everConnected = true;
                                }
                            });
                        }

                        @Override
                        public void onMessage(WebSocket ws, final String text) {
                            onJni(new Runnable() {
                                public void run() {
                                    receive(text);
                                }
                            });
                        }

                        @Override
                        public void onClosing(WebSocket ws, int code, String reason) {
                            ws.close(1000, null);
                        }

                        @Override
                        public void onClosed(WebSocket ws, int code, String reason) {
                            lost(ws);
                        }

                        @Override
                        public void onFailure(WebSocket ws, Throwable t, Response response) {
                            lost(ws);
                        }
                    });
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /** A lost connection is made again every 5 s (from handleEvents) until the SDK disconnects. */
    private static void lost(final WebSocket ws) {
        onJni(new Runnable() {
            public void run() {
                if (ws != socket || closing) return;
                connected = false;
                socket = null;
                if (!everConnected) {
                    callPrivate("onTransportFailedToConnect");
                } else {
                    reconnectAt = System.currentTimeMillis() + 5000;
                }
            }
        });
    }

    private static void onJni(Runnable r) {
        try {
            WebsocketHandler.getExecutor().execute(r);
        } catch (RejectedExecutionException | NullPointerException e) {
            Log.d(TAG, "SDK closed, event dropped");
        }
    }

    private static Object callPrivate(String name, Object... args) {
        try {
            for (Method m : SipHandler.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Callback " + name + " failed", e);
        }
        return null;
    }

    private static void send(SipMessage m) {
        Log.d(TAG, "Sending " + (m.isRequest() ? m.method : m.status + " " + m.cseqMethod()));
        if (socket == null || !socket.send(m.toString())) {
            Log.w(TAG, "SIP transport not connected");
        }
    }

    /** Session-timer refreshes, registration refreshes and reconnection. */
    @Implementation
    protected static void handleEventsNDK(long timeoutSec, long timeoutMsec) {
        long now = System.currentTimeMillis();
        if (!connected && !closing && everConnected && socket == null && now >= reconnectAt) {
            reconnectAt = now + 5000;
            connect();
        }
        for (Object o : handles.values()) {
            if (o instanceof Invite) {
                Invite inv = (Invite) o;
                if (inv.confirmed && !inv.terminated && inv.sessionRefreshAt > 0 && now >= inv.sessionRefreshAt) {
                    inv.sessionRefreshAt = now + inv.sessionExpiry * 500;
                    SipMessage update = inDialog(inv, "UPDATE");
                    update.add("Session-Expires", inv.sessionExpiry + ";refresher=uac");
                    send(update);
                }
            } else if (o instanceof Registration) {
                Registration r = (Registration) o;
                if (!r.ended && r.refreshAt > 0 && now >= r.refreshAt) {
                    r.refreshAt = 0;
                    r.authTries = 0;
                    sendRegister(r, r.expires, null);
                }
            }
        }
    }

    // ---- requests

    private static SipMessage newRequest(String method, String uri, String callId, int cseq, String from, String to) {
        SipMessage m = SipMessage.request(method, uri);
        m.add("Via", "SIP/2.0/" + (url != null && url.startsWith("wss") ? "WSS " : "WS ") + viaHost + ";branch=z9hG4bK" + random(12) + ";rport");
        m.add("Max-Forwards", "70");
        m.add("From", from);
        m.add("To", to);
        m.add("Call-ID", callId);
        m.add("CSeq", cseq + " " + method);
        m.add("User-Agent", userAgent);
        return m;
    }

    private static SipMessage inDialog(Invite inv, String method) {
        String target = inv.remoteTarget != null ? inv.remoteTarget : SipMessage.uriOf(inv.remoteUri);
        SipMessage m = newRequest(method, target, inv.callId, ++inv.cseq, fromOf(inv), toOf(inv));
        for (String r : inv.routes) m.add("Route", r);
        if (inv.details != null) m.add("Contact", inv.details.localContact);
        return m;
    }

    private static String fromOf(Invite inv) {
        return inv.localUri + ";tag=" + inv.localTag;
    }

    private static String toOf(Invite inv) {
        return inv.remoteUri + (inv.remoteTag == null ? "" : ";tag=" + inv.remoteTag);
    }

    private static void addCustomHeaders(SipMessage m, SipCustomHeader[] headers, int count) {
        if (headers == null) return;
        for (int i = 0; i < Math.min(count < 0 ? headers.length : count, headers.length); i++) {
            if (headers[i] != null) m.add(headers[i].name, headers[i].value);
        }
    }

    @Implementation
    protected static long inviteCreateNDK(SipInviteDetails details) {
        Invite inv = new Invite();
        inv.outgoing = true;
        inv.details = details;
        inv.callId = random(20);
        inv.localTag = random(10);
        inv.localUri = details.localUri;
        inv.remoteUri = details.destUri;
        inv.localSdp = details.sdp;
        inv.handle = handle(inv);
        sendInvite(inv, null);
        if (inv.session() != null) SipHandler.onConnecting(inv.session(), inv.handle);
        return inv.handle;
    }

    private static void sendInvite(Invite inv, String authorization) {
        SipInviteDetails d = inv.details;
        SipMessage m = inv.confirmed ? inDialog(inv, "INVITE")
                : newRequest("INVITE", SipMessage.uriOf(inv.remoteUri), inv.callId, inv.cseq, fromOf(inv), toOf(inv));
        if (!inv.confirmed) m.add("Contact", d.localContact);
        m.add("Allow", d.referAllowed ? ALLOW : ALLOW.replace(", REFER", ""));
        m.add("Supported", "timer" + (d.tdialogSupported ? ", tdialog" : ""));
        if (d.alwaysUseSessionTimer && d.sessionTimerExpiry > 0) {
            m.add("Session-Expires", d.sessionTimerExpiry + ";refresher=uac");
        }
        addCustomHeaders(m, d.customHeaders, d.customHeaderCount);
        if (authorization != null) m.add(authorization.substring(0, authorization.indexOf(':')), authorization.substring(authorization.indexOf(':') + 2));
        m.add("Content-Type", "application/sdp");
        m.body = inv.localSdp;
        inv.invite = m;
        send(m);
    }

    private static void ack(Invite inv, SipMessage response) {
        boolean success = response.status < 300;
        SipMessage ack = newRequest("ACK", success && inv.remoteTarget != null ? inv.remoteTarget : inv.invite.uri,
                inv.callId, response.cseqNumber(), fromOf(inv), response.get("To"));
        if (!success) ack.setHeader("Via", inv.invite.get("Via")); // same transaction
        for (String r : success ? inv.routes : Collections.<String>emptyList()) ack.add("Route", r);
        send(ack);
    }

    @Implementation
    protected static void storeInviteDetailsNDK(long invite, SipInviteDetails details) {
        Object o = handles.get(invite);
        if (o instanceof Invite) ((Invite) o).details = details;
    }

    @Implementation
    protected static void reinviteNDK(long invite, SipInviteDetails details) {
        Object o = handles.get(invite);
        if (!(o instanceof Invite) || !((Invite) o).confirmed) {
            if (details != null && details.info != null) SipHandler.onReinviteResult(details.info, invite, 481);
            return;
        }
        Invite inv = (Invite) o;
        inv.details = details;
        inv.localSdp = details.sdp;
        inv.localReinvite = true;
        inv.authTries = 0;
        sendInvite(inv, null);
    }

    /** CANCEL or BYE for a call of ours, a final response for one we received; reported at once. */
    @Implementation
    protected static void inviteEndNDK(long invite, int code, String text) {
        Object o = handles.get(invite);
        if (!(o instanceof Invite) || ((Invite) o).terminated) return;
        Invite inv = (Invite) o;
        if (inv.confirmed) {
            send(inDialog(inv, "BYE"));
        } else if (inv.outgoing) {
            SipMessage cancel = newRequest("CANCEL", inv.invite.uri, inv.callId, inv.invite.cseqNumber(), fromOf(inv), inv.remoteUri);
            cancel.setHeader("Via", inv.invite.get("Via"));
            send(cancel);
        } else {
            SipMessage r = inv.invite.response(code, text == null ? "Call Ended" : text);
            r.setHeader("To", inv.invite.get("To") + ";tag=" + inv.localTag);
            send(r);
        }
        terminate(inv, code);
    }

    private static void terminate(Invite inv, int cause) {
        if (inv.terminated) return;
        inv.terminated = true;
        if (inv.session() != null) SipHandler.onDisconnected(inv.session(), inv.handle, cause, inv.dialogId);
        for (long h : inv.owned) handles.remove(h);
        handles.remove(inv.handle);
    }

    /** Answers an incoming INVITE or re-INVITE (rdata 0: the one pending on the dialog). */
    @Implementation
    protected static void inviteResponseNDK(long invite, long rdata, int status, String localSdp, SipCustomHeader[] customHeaders) {
        Object o = handles.get(invite);
        if (!(o instanceof Invite)) return;
        Invite inv = (Invite) o;
        SipMessage request = inv.pendingReinvite != null ? inv.pendingReinvite : inv.invite;
        if (inv.outgoing && inv.pendingReinvite == null) return;
        SipMessage r = request.response(status, reason(status));
        if (request.tag("To") == null) r.setHeader("To", request.get("To") + ";tag=" + inv.localTag);
        if (status >= 180 && status < 300 && inv.details != null) r.add("Contact", inv.details.localContact);
        if (status / 100 == 3 && customHeaders == null && inv.details != null && inv.details.target != null) {
            r.add("Contact", "<" + inv.details.target + ">");
        }
        addCustomHeaders(r, customHeaders, -1);
        if (status == 200) {
            r.add("Allow", ALLOW);
            r.add("Supported", "timer");
        }
        if (localSdp != null) {
            r.add("Content-Type", "application/sdp");
            r.body = localSdp;
            inv.localSdp = localSdp;
        }
        send(r);
        if (status >= 300) {
            if (request == inv.pendingReinvite) {
                inv.pendingReinvite = null;
            } else {
                terminate(inv, status);
            }
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 202: return "Accepted";
            case 302: return "Moved Temporarily";
            case 481: return "Call/Transaction Does Not Exist";
            case 482: return "Loop Detected";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 491: return "Request Pending";
            case 501: return "Not Implemented";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return status < 300 ? "OK" : "Error";
        }
    }

    // ---- received messages

    private static void receive(String text) {
        SipMessage m;
        try {
            m = SipMessage.parse(text);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unparsable SIP message dropped");
            return;
        }
        if (m.isRequest()) {
            onRequest(m);
        } else {
            onResponse(m);
        }
    }

    private static Invite dialogOf(SipMessage m, boolean request) {
        String callId = m.get("Call-ID");
        String ours = m.tag(request ? "To" : "From");
        for (Object o : handles.values()) {
            if (o instanceof Invite) {
                Invite inv = (Invite) o;
                if (inv.callId.equals(callId) && (ours == null || ours.equals(inv.localTag))) return inv;
            }
        }
        return null;
    }

    private static void onResponse(SipMessage r) {
        String method = r.cseqMethod();
        if (method.equals("REGISTER")) {
            onRegisterResponse(r);
            return;
        }
        if (method.equals("REFER")) {
            Invite inv = dialogOf(r, false);
            if (inv != null && inv.session() != null && r.status >= 200) {
                if (r.status < 300) SipHandler.onTransferAccepted(inv.session());
                else SipHandler.onTransferRejected(inv.session());
            }
            return;
        }
        if (!method.equals("INVITE")) return;
        Invite inv = dialogOf(r, false);
        if (inv == null) return;
        WebrtcSessionImpl session = inv.session();
        if (r.status < 200) {
            if (r.status > 100 && !inv.confirmed) {
                inv.early = true;
                if (session != null) SipHandler.onProvisional(session, inv.handle);
            }
            return;
        }
        if (r.status < 300) {
            boolean first = !inv.confirmed;
            if (first) {
                inv.remoteTag = r.tag("To");
                inv.remoteUri = r.get("To").replaceAll(";\\s*tag=[^;]*$", "");
                inv.remoteTarget = SipMessage.uriOf(r.get("Contact"));
                inv.routes = new ArrayList<String>(r.all("Record-Route"));
                Collections.reverse(inv.routes);
                inv.dialogId = inv.callId + ";" + inv.localTag + ";" + inv.remoteTag;
                inv.confirmed = true;
            }
            ack(inv, r);
            if (inv.terminated) {
                send(inDialog(inv, "BYE")); // answered after we gave up
                return;
            }
            if (!first && !inv.localReinvite) return; // a retransmission
            String se = r.get("Session-Expires");
            if (se != null && se.contains("refresher=uac")) {
                inv.sessionExpiry = Long.parseLong(se.replaceAll(";.*", "").trim());
                inv.sessionRefreshAt = System.currentTimeMillis() + inv.sessionExpiry * 500;
            }
            boolean hasSdp = r.body != null && !r.body.isEmpty();
            if (session != null) {
                SipHandler.onMediaUpdate(session, inv.handle, hasSdp, hasSdp ? owned(inv, inv.localSdp) : 0,
                        hasSdp ? owned(inv, r.body) : 0);
                if (inv.localReinvite) {
                    inv.localReinvite = false;
                    SipHandler.onReinviteResult(session, inv.handle, r.status);
                } else {
                    SipHandler.onConnected(session, inv.handle, owned(inv, r), inv.dialogId);
                }
            }
            return;
        }
        if (!inv.terminated) ack(inv, r);
        if ((r.status == 401 || r.status == 407) && inv.authTries++ < 2 && inv.details.username != null) {
            inv.cseq++;
            sendInvite(inv, authorization(r, "INVITE", inv.invite.uri, inv.details.username, inv.details.password));
            return;
        }
        if (inv.localReinvite) {
            inv.localReinvite = false;
            if (session != null) SipHandler.onReinviteResult(session, inv.handle, r.status);
            return;
        }
        if (r.status / 100 == 3 && r.get("Contact") != null && session != null) {
            SipHandler.onRedirect(session, inv.handle, "<" + SipMessage.uriOf(r.get("Contact")).replaceAll(";.*", "") + ">");
        }
        terminate(inv, r.status);
    }

    private static void onRequest(SipMessage m) {
        Invite inv = dialogOf(m, true);
        String method = m.method;
        if (method.equals("ACK")) {
            if (inv != null && !inv.outgoing && !inv.confirmed) {
                inv.confirmed = true;
                inv.remoteTag = m.tag("From");
                inv.dialogId = inv.callId + ";" + inv.localTag + ";" + inv.remoteTag;
                WebrtcSessionImpl s = inv.session();
                if (s != null) {
                    SipHandler.onMediaUpdate(s, inv.handle, true, owned(inv, inv.localSdp), owned(inv, inv.invite.body));
                    SipHandler.onConnected(s, inv.handle, owned(inv, m), inv.dialogId);
                }
            } else if (inv != null && inv.pendingReinvite != null) {
                SipMessage offer = inv.pendingReinvite;
                inv.pendingReinvite = null;
                if (inv.session() != null) {
                    SipHandler.onMediaUpdate(inv.session(), inv.handle, true, owned(inv, inv.localSdp), owned(inv, offer.body));
                }
            }
            return;
        }
        if (method.equals("INVITE") && m.tag("To") == null) {
            newInvite(m);
            return;
        }
        if (method.equals("CANCEL")) {
            send(m.response(inv == null ? 481 : 200, inv == null ? reason(481) : "OK"));
            if (inv != null && !inv.confirmed && !inv.outgoing) {
                SipMessage r = inv.invite.response(487, reason(487));
                r.setHeader("To", inv.invite.get("To") + ";tag=" + inv.localTag);
                send(r);
                terminate(inv, 487);
            }
            return;
        }
        if (method.equals("OPTIONS")) {
            send(m.response(200, "OK").add("Allow", ALLOW));
            return;
        }
        if (method.equals("REFER") && inv == null && m.get("Target-Dialog") != null) {
            // out of dialog, naming the dialog it is about (RFC 4538)
            String[] td = m.get("Target-Dialog").split(";");
            String local = "", remote = "";
            for (String p : td) {
                if (p.trim().startsWith("local-tag=")) remote = p.trim().substring(10);
                if (p.trim().startsWith("remote-tag=")) local = p.trim().substring(11);
            }
            Object h = callPrivate("onOodReferHandler", td[0].trim() + ";" + local + ";" + remote);
            Object o = h instanceof Long ? handles.get(h) : null;
            inv = o instanceof Invite ? (Invite) o : null;
        }
        if (inv == null || inv.terminated) {
            send(m.response(481, reason(481)));
            return;
        }
        WebrtcSessionImpl s = inv.session();
        if (method.equals("BYE")) {
            send(m.response(200, "OK"));
            terminate(inv, 200);
        } else if (method.equals("INVITE")) {
            if (inv.pendingReinvite != null || inv.localReinvite) {
                send(m.response(491, reason(491)));
                return;
            }
            inv.pendingReinvite = m;
            if (m.get("Contact") != null) inv.remoteTarget = SipMessage.uriOf(m.get("Contact"));
            send(m.response(100, "Trying"));
            if (s != null) SipHandler.onRxReinvite(s, inv.handle, owned(inv, m.body), owned(inv, m));
        } else if (method.equals("UPDATE")) {
            SipMessage r = m.response(200, "OK");
            r.setHeader("To", m.get("To"));
            if (m.get("Session-Expires") != null) r.add("Session-Expires", m.get("Session-Expires"));
            send(r);
        } else if (method.equals("REFER")) {
            send(m.response(202, reason(202)));
            Subscription sub = new Subscription();
            sub.invite = inv;
            sub.incoming = true;
            if (s != null) SipHandler.onTransferRequest(s, handle(sub), SipMessage.uriOf(m.get("Refer-To")));
        } else if (method.equals("NOTIFY")) {
            send(m.response(200, "OK"));
            Matcher frag = Pattern.compile("SIP/2.0 (\\d{3})").matcher(m.body == null ? "" : m.body);
            if (s != null && frag.find()) {
                int code = Integer.parseInt(frag.group(1));
                if (code >= 300) SipHandler.onTransferFailed(s);
                else if (code >= 200) SipHandler.onTransferSuccess(s);
            }
            String state = m.get("Subscription-State");
            if (s != null && state != null && state.startsWith("terminated")) SipHandler.onTransferAttemptEnded(s);
        } else {
            send(m.response(501, reason(501)));
        }
    }

    private static void newInvite(SipMessage m) {
        Invite inv = new Invite();
        inv.callId = m.get("Call-ID");
        inv.localTag = random(10);
        inv.remoteTag = m.tag("From");
        inv.localUri = m.get("To");
        inv.remoteUri = m.get("From").replaceAll(";\\s*tag=[^;]*$", "");
        inv.remoteTarget = SipMessage.uriOf(m.get("Contact"));
        inv.routes = new ArrayList<String>(m.all("Record-Route"));
        inv.invite = m;
        inv.handle = handle(inv);
        m.owner = inv;
        send(m.response(100, "Trying"));
        String allow = m.get("Allow") == null ? "" : m.get("Allow");
        String supported = m.get("Supported") == null ? "" : m.get("Supported");
        callPrivate("onNewInviteHandler", inv.handle, owned(inv, m), allow.contains("REFER"), supported.contains("tdialog"));
    }

    // ---- transfers

    @Implementation
    protected static void initiateCallTransferNDK(long invite, String dest, SipInviteDetails details) {
        Object o = handles.get(invite);
        if (!(o instanceof Invite) || !((Invite) o).confirmed) {
            if (details != null && details.info != null) SipHandler.onTransferFailed(details.info);
            return;
        }
        Invite inv = (Invite) o;
        SipMessage refer = inDialog(inv, "REFER");
        refer.add("Refer-To", "<" + (dest.startsWith("sip") ? dest : "sip:" + dest) + ">");
        refer.add("Referred-By", inv.localUri);
        send(refer);
    }

    private static void notifyTransfer(long evSub, int status, boolean last) {
        Object o = handles.get(evSub);
        if (!(o instanceof Subscription) || ((Subscription) o).invite.terminated) return;
        SipMessage notify = inDialog(((Subscription) o).invite, "NOTIFY");
        notify.add("Event", "refer");
        notify.add("Subscription-State", last ? "terminated;reason=noresource" : "active;expires=60");
        notify.add("Content-Type", "message/sipfrag;version=2.0");
        notify.body = "SIP/2.0 " + status + " " + reason(status) + "\r\n";
        send(notify);
        if (last) handles.remove(evSub);
    }

    @Implementation
    protected static void transferProgressNDK(long evSub, int status) {
        notifyTransfer(evSub, status, false);
    }

    @Implementation
    protected static void transferSuccessNDK(long evSub, int status) {
        notifyTransfer(evSub, status, true);
    }

    @Implementation
    protected static void transferFailedNDK(long evSub, int status) {
        notifyTransfer(evSub, status, true);
    }

    // ---- registration

    @Implementation
    protected static long setupIncomingNDK(String from, String to, String regContact, String username, String password,
            String realm, String contactForInviteReplies, boolean supportsVoipPushNotifications, String pnDeviceToken,
            String pnTenantId, int pnRegExpires) {
        Registration r = new Registration();
        r.from = "<" + from + ">";
        r.to = "<" + to + ">";
        r.contact = regContact;
        r.username = username;
        r.password = password;
        r.serverUrl = realm;
        r.expires = pnRegExpires > 0 ? pnRegExpires : 600;
        if (supportsVoipPushNotifications && pnDeviceToken != null) {
            // RFC 8599 push parameters
            r.extraContactParams = ";pn-provider=fcm;pn-prid=" + pnDeviceToken + (pnTenantId == null ? "" : ";pn-param=" + pnTenantId);
        }
        long h = handle(r);
        sendRegister(r, r.expires, null);
        return h;
    }

    private static void sendRegister(Registration r, int expires, String authorization) {
        SipMessage m = newRequest("REGISTER", r.serverUrl.replaceAll(";.*", ""), r.callId, r.cseq++, r.from + ";tag=" + r.tag, r.to);
        m.add("Contact", r.contact + r.extraContactParams);
        m.add("Expires", String.valueOf(expires));
        m.add("Supported", "path, outbound, gruu");
        m.add("Allow", ALLOW);
        if (authorization != null) m.add(authorization.substring(0, authorization.indexOf(':')), authorization.substring(authorization.indexOf(':') + 2));
        send(m);
    }

    private static void onRegisterResponse(SipMessage m) {
        Registration r = null;
        for (Object o : handles.values()) {
            if (o instanceof Registration && ((Registration) o).callId.equals(m.get("Call-ID"))) r = (Registration) o;
        }
        if (r == null || m.status < 200) return;
        if ((m.status == 401 || m.status == 407) && r.authTries++ < 2 && r.username != null) {
            String uri = r.serverUrl.replaceAll(";.*", "");
            sendRegister(r, r.ended ? 0 : r.expires, authorization(m, "REGISTER", uri, r.username, r.password));
            return;
        }
        r.authTries = 0;
        if (r.ended) return;
        if (m.status < 300) {
            r.refreshAt = System.currentTimeMillis() + r.expires * 900L;
            String contact = r.contact.replaceAll(";reg-id=.*", "");
            Matcher gruu = Pattern.compile("pub-gruu=\"([^\"]+)\"").matcher(m.get("Contact") == null ? "" : m.get("Contact"));
            if (gruu.find()) contact = "<" + gruu.group(1) + ";transport=ws;ob>";
            callPrivate("onRegisteredHandler", true, m.status, contact);
        } else {
            callPrivate("onRegisteredHandler", false, m.status, null);
        }
    }

    @Implementation
    protected static long endRegisterSessionNDK(long regc) {
        Object o = handles.remove(regc);
        if (o instanceof Registration) ((Registration) o).ended = true;
        return 0;
    }

    @Implementation
    protected static long unregisterNDK(long regc) {
        Object o = handles.get(regc);
        if (o instanceof Registration) {
            Registration r = (Registration) o;
            r.ended = true;
            sendRegister(r, 0, null);
            handles.remove(regc);
        }
        return 0;
    }

    @Implementation
    protected static void updateRegistrationCredentialsNDK(long regc, String username, String password) {
        Object o = handles.get(regc);
        if (o instanceof Registration) {
            ((Registration) o).username = username;
            ((Registration) o).password = password;
        }
    }

    @Implementation
    protected static void updateInviteRegistrationCredentialsNDK(long invite, String username, String password) {
        Object o = handles.get(invite);
        if (o instanceof Invite && ((Invite) o).details != null) {
            ((Invite) o).details.username = username;
            ((Invite) o).details.password = password;
        }
    }

    /** RFC 2617 digest (MD5, with qop=auth when offered) answering a 401/407 challenge. */
    static String authorization(SipMessage challenge, String method, String uri, String user, String password) {
        boolean proxy = challenge.status == 407;
        String header = challenge.get(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
        Map<String, String> p = new HashMap<String, String>();
        Matcher kv = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(header == null ? "" : header);
        while (kv.find()) p.put(kv.group(1).toLowerCase(Locale.US), kv.group(3) != null ? kv.group(3) : kv.group(2));
        String realm = p.get("realm"), nonce = p.get("nonce");
        String ha1 = md5(user + ":" + realm + ":" + (password == null ? "" : password));
        String ha2 = md5(method + ":" + uri);
        StringBuilder sb = new StringBuilder(proxy ? "Proxy-Authorization: " : "Authorization: ");
        sb.append("Digest username=\"").append(user).append("\", realm=\"").append(realm).append("\", nonce=\"")
                .append(nonce).append("\", uri=\"").append(uri).append("\", algorithm=MD5");
        String qop = p.get("qop");
        if (qop != null && qop.contains("auth")) {
            String cnonce = random(16);
            sb.append(", qop=auth, nc=00000001, cnonce=\"").append(cnonce).append('"');
            sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            sb.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        if (p.get("opaque") != null) sb.append(", opaque=\"").append(p.get("opaque")).append('"');
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- received data and SDP

    private static SipMessage rdata(long rdata) {
        Object o = handles.get(rdata);
        return o instanceof SipMessage ? (SipMessage) o : null;
    }

    @Implementation
    protected static void freeRdataNDK(long rdata) {
        if (rdata(rdata) != null) handles.remove(rdata);
    }

    @Implementation
    protected static void deleteSessionGlobalReferenceNDK(long invite) {
        // plain Java references: nothing to release
    }

    @Implementation
    protected static long getRemoteSdpNDK(long rdata) {
        SipMessage m = rdata(rdata);
        return m == null || m.body == null || m.body.isEmpty() ? 0 : owned(m.owner, m.body);
    }

    @Implementation
    protected static String rDataFromNDK(long rdata) {
        SipMessage m = rdata(rdata);
        return m == null ? null : "<" + SipMessage.uriOf(m.get("From")) + ">";
    }

    @Implementation
    protected static String rDataToNDK(long rdata) {
        SipMessage m = rdata(rdata);
        return m == null ? null : "<" + SipMessage.uriOf(m.get("To")) + ">";
    }

    @Implementation
    protected static String sdpGetNDK(long sdp) {
        Object o = handles.get(sdp);
        return o instanceof String ? (String) o : null;
    }

    /** The X- headers, as "Name: value". */
    @Implementation
    protected static String[] getCustomHeadersNDK(long rdata) {
        SipMessage m = rdata(rdata);
        if (m == null) return null;
        List<String> out = new ArrayList<String>();
        for (String[] h : m.headers) {
            if (h[0].regionMatches(true, 0, "X-", 0, 2)) out.add(h[0] + ": " + h[1]);
        }
        return out.toArray(new String[0]);
    }

    @Implementation
    protected static String[] getContactParamsNDK(long rdata) {
        SipMessage m = rdata(rdata);
        return m == null || m.get("Contact") == null ? null : SipMessage.paramsOf(m.get("Contact"));
    }

    @Implementation
    protected static String getContactURINDK(long rdata) {
        SipMessage m = rdata(rdata);
        return m == null || m.get("Contact") == null ? null : "<" + SipMessage.uriOf(m.get("Contact")) + ">";
    }

    @Implementation
    protected static String getCallIdNDK(long invite) {
        Object o = handles.get(invite);
        return o instanceof Invite ? ((Invite) o).callId : null;
    }

    /** The Contact's feature tags (RFC 3840), e.g. "+changefp". */
    @Implementation
    protected static String[] rDataFeatureTagsNDK(long rdata) {
        String[] params = getContactParamsNDK(rdata);
        if (params == null) return null;
        List<String> out = new ArrayList<String>();
        for (String p : params) {
            if (p.startsWith("+")) out.add(p);
        }
        return out.toArray(new String[0]);
    }

    /** Sets each audio and video section's direction from what is to be sent and received. */
    @Implementation
    protected static String sdpModifyStreamConfigNDK(String sdp, boolean videoIn, boolean videoOut, boolean audioIn, boolean audioOut) {
        if (sdp == null) return null;
        StringBuilder out = new StringBuilder();
        String kind = null;
        boolean written = false;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null && !written) out.append("a=").append(direction(kind, videoIn, videoOut, audioIn, audioOut)).append("\r\n");
                kind = line.substring(2, line.indexOf(' '));
                written = !kind.equals("audio") && !kind.equals("video");
            } else if (kind != null && !written && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                line = "a=" + direction(kind, videoIn, videoOut, audioIn, audioOut);
                written = true;
            }
            out.append(line).append("\r\n");
        }
        if (kind != null && !written) out.append("a=").append(direction(kind, videoIn, videoOut, audioIn, audioOut)).append("\r\n");
        return out.toString();
    }

    private static String direction(String kind, boolean videoIn, boolean videoOut, boolean audioIn, boolean audioOut) {
        boolean in = kind.equals("video") ? videoIn : audioIn;
        boolean out = kind.equals("video") ? videoOut : audioOut;
        return out ? (in ? "sendrecv" : "sendonly") : (in ? "recvonly" : "inactive");
    }

    /** The stream configuration answering a remote SDP: what it sends comes in, what it receives goes out. */
    @Implementation
    protected static void sdpStreamConfigNDK(long sdp, WebrtcStreamConfiguration config) {
        String text = sdpGetNDK(sdp);
        boolean[] seen = new boolean[4]; // audio in, audio out, video in, video out
        String kind = null;
        String port = "0";
        String dir = null;
        for (String line : ((text == null ? "" : text) + "\nm=end 0 x").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null && !"0".equals(port) && (kind.equals("audio") || kind.equals("video"))) {
                    int i = kind.equals("audio") ? 0 : 2;
                    String d = dir == null ? "sendrecv" : dir;
                    seen[i] |= d.equals("sendrecv") || d.equals("sendonly");
                    seen[i + 1] |= d.equals("sendrecv") || d.equals("recvonly");
                }
                String[] f = line.substring(2).split(" ");
                kind = f[0];
                port = f.length > 1 ? f[1] : "0";
                dir = null;
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                dir = line.substring(2);
            }
        }
        config.setAudioIn(seen[0]);
        config.setAudioOut(seen[1]);
        config.setVideoIn(seen[2]);
        config.setVideoOut(seen[3]);
    }
}

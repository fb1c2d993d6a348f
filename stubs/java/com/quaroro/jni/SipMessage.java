// Part of the replacement for the SDK's native library quaroro-jni (see ShadowSipHandler): one SIP
// message (RFC 3261), parsed from or written to the text a websocket frame carries (RFC 7118).
package com.quaroro.jni;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SipMessage {
    private static final String[][] COMPACT = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"},
            {"m", "Contact"}, {"l", "Content-Length"}, {"c", "Content-Type"}, {"k", "Supported"}, {"r", "Refer-To"}};

    String method;      // requests
    String uri;         // requests
    int status;         // responses
    String reason;      // responses
    final List<String[]> headers = new ArrayList<String[]>();
    String body = "";
    /** The dialog it belongs to, once known. */
    ShadowSipHandler.Invite owner;

    static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.uri = uri;
        return m;
    }

    static SipMessage parse(String text) {
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        SipMessage m = new SipMessage();
        m.body = split < 0 ? "" : text.substring(split + 4);
        String[] lines = head.split("\r\n");
        String[] start = lines[0].split(" ", 3);
        if (start[0].startsWith("SIP/")) {
            m.status = Integer.parseInt(start[1]);
            m.reason = start.length > 2 ? start[2] : "";
        } else {
            m.method = start[0];
            m.uri = start[1];
        }
        for (int i = 1; i < lines.length; i++) {
            if ((lines[i].startsWith(" ") || lines[i].startsWith("\t")) && !m.headers.isEmpty()) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] = last[1] + " " + lines[i].trim();
                continue;
            }
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                m.add(fullName(lines[i].substring(0, colon).trim()), lines[i].substring(colon + 1).trim());
            }
        }
        return m;
    }

    private static String fullName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) return c[1];
        }
        return name;
    }

    boolean isRequest() {
        return method != null;
    }

    SipMessage add(String name, String value) {
        if (value != null) headers.add(new String[]{name, value});
        return this;
    }

    String get(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    List<String> all(String name) {
        List<String> out = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) out.add(h[1]);
        }
        return out;
    }

    /** CSeq method of a response. */
    String cseqMethod() {
        String cseq = get("CSeq");
        return cseq == null ? "" : cseq.substring(cseq.indexOf(' ') + 1).trim();
    }

    int cseqNumber() {
        String cseq = get("CSeq");
        return cseq == null ? 0 : Integer.parseInt(cseq.substring(0, cseq.indexOf(' ')).trim());
    }

    /** The tag parameter of From or To. */
    String tag(String header) {
        String v = get(header);
        Matcher m = Pattern.compile(";\\s*tag=([^;>\\s]+)").matcher(v == null ? "" : v.substring(Math.max(0, v.lastIndexOf('>'))));
        return m.find() ? m.group(1) : null;
    }

    /** The URI of a name-addr ("Name <sip:a@b;p>;tag=x" gives "sip:a@b;p") or of a bare addr-spec. */
    static String uriOf(String nameAddr) {
        if (nameAddr == null) return null;
        int lt = nameAddr.indexOf('<');
        if (lt >= 0) return nameAddr.substring(lt + 1, nameAddr.indexOf('>', lt));
        int semi = nameAddr.indexOf(';');
        return (semi < 0 ? nameAddr : nameAddr.substring(0, semi)).trim();
    }

    /** The header parameters after the name-addr, e.g. "+changefp" and "expires=60". */
    static String[] paramsOf(String nameAddr) {
        if (nameAddr == null) return new String[0];
        int gt = nameAddr.lastIndexOf('>');
        String rest = gt >= 0 ? nameAddr.substring(gt + 1) : (nameAddr.indexOf(';') < 0 ? "" : nameAddr.substring(nameAddr.indexOf(';')));
        List<String> out = new ArrayList<String>();
        for (String p : rest.split(";")) {
            if (!p.trim().isEmpty()) out.add(p.trim());
        }
        return out.toArray(new String[0]);
    }

    SipMessage response(int code, String text) {
        SipMessage r = new SipMessage();
        r.status = code;
        r.reason = text;
        for (String[] h : headers) {
            String n = h[0].toLowerCase(Locale.US);
            if (n.equals("via") || n.equals("from") || n.equals("to") || n.equals("call-id") || n.equals("cseq")
                    || n.equals("record-route")) {
                r.add(h[0], h[1]);
            }
        }
        return r;
    }

    void setHeader(String name, String value) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                h[1] = value;
                return;
            }
        }
        add(name, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isRequest() ? method + " " + uri + " SIP/2.0" : "SIP/2.0 " + status + " " + reason).append("\r\n");
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase("Content-Length")) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        int length = body == null ? 0 : body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        sb.append("Content-Length: ").append(length).append("\r\n\r\n");
        if (body != null) sb.append(body);
        return sb.toString();
    }
}

// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Offer/answer of audio and video sections (BUNDLE, ICE, DTLS-SRTP lines as libjingle writes
 * them). Setting the local description gathers one host candidate; once both descriptions are
 * set and signaling is stable, ICE reports connected. Remote streams come from the remote SDP's
 * msid lines (one "default" stream when it has none). All callbacks run on the factory's signaling thread.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final ScheduledExecutorService signaling;
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();
    private final List<DataChannel> dataChannels = new ArrayList<DataChannel>();
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String fingerprint;
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
    private final int candidatePort = 10000 + RANDOM.nextInt(50000);
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private boolean disposed;

    PeerConnection(ScheduledExecutorService signaling, List<IceServer> iceServers, Observer observer) {
        this.signaling = signaling;
        this.iceServers = iceServers;
        this.observer = observer;
        // The fingerprint is 32 random bytes rather than the SHA-256 digest of the DTLS
        // certificate the real engine generates.
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fp.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = fp.toString();
    }

    private static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void post(final Runnable r) {
        try {
            signaling.execute(new Runnable() {
                @Override
                public void run() {
                    if (!disposed) r.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // the factory is gone: nothing more is reported
        }
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                List<String[]> sections = new ArrayList<String[]>();
                for (String kind : new String[]{"audio", "video"}) {
                    boolean send = localTrack(kind) != null;
                    String key = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                    // Only the OfferToReceiveAudio and OfferToReceiveVideo constraints are read;
                    // any other constraint is ignored here.
                    boolean recv = constraints == null || !"false".equals(constraints.get(key));
                    if (send || recv) {
                        sections.add(new String[]{kind, kind, direction(send, recv), "9"});
                    }
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, build(sections, "actpass")));
            }
        });
    }

    /**
     * The constraints argument is ignored here, while the real engine applies it to the answer.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                    return;
                }
                List<String[]> sections = new ArrayList<String[]>();
                for (Sdp.Section m : Sdp.parse(remoteDescription.description)) {
                    boolean usable = !"0".equals(m.port) && (m.kind.equals("audio") || m.kind.equals("video"));
                    boolean send = usable && localTrack(m.kind) != null && m.receives();
                    boolean recv = usable && m.sends();
                    sections.add(new String[]{m.kind, m.mid, direction(send, recv), usable ? "9" : "0"});
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, build(sections, "active")));
            }
        });
    }

    private static String direction(boolean send, boolean recv) {
        return send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive");
    }

    private MediaStreamTrack localTrack(String kind) {
        for (MediaStream s : localStreams) {
            if (kind.equals("audio") && !s.audioTracks.isEmpty()) return s.audioTracks.getFirst();
            if (kind.equals("video") && !s.videoTracks.isEmpty()) return s.videoTracks.getFirst();
        }
        return null;
    }

    private String localLabel() {
        return localStreams.isEmpty() ? "default" : localStreams.get(0).label();
    }

    /** sections: kind, mid, direction, port. */
    private String build(List<String[]> sections, String setup) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String[] s : sections) {
            if (!"0".equals(s[3])) sb.append(' ').append(s[1]);
        }
        sb.append("\r\na=msid-semantic: WMS ").append(localLabel()).append("\r\n");
        for (String[] s : sections) {
            boolean audio = s[0].equals("audio");
            String pt = audio ? "111" : "100";
            sb.append("m=").append(s[0]).append(' ').append(s[3]).append(" UDP/TLS/RTP/SAVPF ").append(pt).append("\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
            sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
            sb.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sb.append("a=setup:").append(setup).append("\r\na=mid:").append(s[1]).append("\r\n");
            sb.append("a=").append(s[2]).append("\r\na=rtcp-mux\r\n");
            // Each section lists a single codec, opus or VP8, where the real engine offers many
            // codecs and payload types.
            sb.append("a=rtpmap:").append(pt).append(audio ? " opus/48000/2" : " VP8/90000").append("\r\n");
            MediaStreamTrack track = localTrack(s[0]);
            if (track != null && s[2].startsWith("send")) {
                long ssrc = (Math.abs((long) track.id().hashCode()) % 4000000000L) + 1;
                sb.append("a=ssrc:").append(ssrc).append(" cname:").append(iceUfrag).append("\r\n");
                sb.append("a=ssrc:").append(ssrc).append(" msid:").append(localLabel()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sb.toString();
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, true);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                // The local text is stored without being parsed, unlike the real engine, which
                // rejects an SDP it cannot parse.
                localDescription = sdp;
                setSignalingState(next);
                sdpObserver.onSetSuccess();
                gather();
                maybeConnect();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(sdp.type, false);
                if (next == null) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                List<Sdp.Section> sections = Sdp.parse(sdp.description);
                // Only text with no m= line fails here; the real engine rejects any SDP it cannot
                // parse.
                if (sections.isEmpty()) {
                    sdpObserver.onSetFailure("Failed to parse SessionDescription");
                    return;
                }
                remoteDescription = sdp;
                setSignalingState(next);
                updateRemoteStreams(sections);
                sdpObserver.onSetSuccess();
                maybeConnect();
            }
        });
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        if (type == SessionDescription.Type.OFFER) {
            boolean ok = signalingState == SignalingState.STABLE
                    || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER);
            return ok ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
        }
        SignalingState offered = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (signalingState != offered && !(type == SessionDescription.Type.ANSWER
                && signalingState == (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER))) {
            return null;
        }
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE
                : (local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER);
    }

    private void setSignalingState(SignalingState state) {
        if (state != signalingState) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    /** One host candidate per section, written into the local description. */
    private void gather() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String line : localDescription.description.split("\r\n")) {
            sb.append(line).append("\r\n");
            if (line.startsWith("a=mid:")) {
                // Each section gets one loopback host candidate on a port no socket is bound to.
                // The real engine gathers candidates from the device's interfaces and from STUN
                // and TURN servers; here iceServers is used only in toString.
                String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0";
                sb.append("a=").append(candidate).append("\r\n");
                observer.onIceCandidate(new IceCandidate(line.substring(6), index++, candidate));
            }
        }
        localDescription = new SessionDescription(localDescription.type, sb.toString());
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void updateRemoteStreams(List<Sdp.Section> sections) {
        Map<String, MediaStream> current = new LinkedHashMap<String, MediaStream>();
        boolean anyMsid = false;
        for (Sdp.Section m : sections) {
            anyMsid |= m.msidLabel != null;
        }
        for (Sdp.Section m : sections) {
            // without any msid the remote tracks form one "default" stream
            if ("0".equals(m.port) || !m.sends() || (anyMsid && m.msidLabel == null)) continue;
            String label = m.msidLabel == null ? "default" : m.msidLabel;
            MediaStream stream = current.get(label);
            if (stream == null) {
                stream = remoteStreams.containsKey(label) ? remoteStreams.get(label) : new MediaStream(label);
                current.put(label, stream);
            }
            String trackId = m.msidTrack == null ? label + (m.kind.equals("audio") ? "a0" : "v0") : m.msidTrack;
            if (m.kind.equals("audio") && stream.audioTracks.isEmpty()) stream.addTrack(new AudioTrack(trackId));
            if (m.kind.equals("video") && stream.videoTracks.isEmpty()) stream.addTrack(new VideoTrack(trackId));
        }
        for (Map.Entry<String, MediaStream> e : new ArrayList<Map.Entry<String, MediaStream>>(remoteStreams.entrySet())) {
            if (!current.containsKey(e.getKey())) {
                remoteStreams.remove(e.getKey());
                observer.onRemoveStream(e.getValue());
            }
        }
        for (Map.Entry<String, MediaStream> e : current.entrySet()) {
            if (!remoteStreams.containsKey(e.getKey())) {
                remoteStreams.put(e.getKey(), e.getValue());
                observer.onAddStream(e.getValue());
            }
        }
    }

    private void maybeConnect() {
        if (localDescription != null && remoteDescription != null && signalingState == SignalingState.STABLE
                && iceState != IceConnectionState.CONNECTED) {
            // ICE moves to CHECKING and then CONNECTED at once, with no connectivity checks, so
            // FAILED or DISCONNECTED is never reported, unlike the real engine.
            iceState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceState);
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceState);
            for (DataChannel channel : dataChannels) {
                channel.setState(DataChannel.State.OPEN);
            }
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        // Adding or removing a stream never raises onRenegotiationNeeded here, though the real
        // engine does.
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public DtmfSender createDtmfSender(AudioTrack track) {
        // The track is ignored and the sender's tones reach no media, where the real engine sends
        // them on that track's RTP stream.
        return new DtmfSender(signaling);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // The Init settings are ignored and the channel appears in no SDP, while the real engine
        // applies them and negotiates a data section; onDataChannel is never raised for channels
        // the peer opens.
        final DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        if (iceState == IceConnectionState.CONNECTED) {
            post(new Runnable() {
                @Override
                public void run() {
                    channel.setState(DataChannel.State.OPEN);
                }
            });
        }
        return channel;
    }

    /** One "ssrc" report per local track; no packets flow through the stand-in. */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored, so every local track gets a report with zero counters,
        // where the real engine limits reports to the given track and fills in measured values.
        post(new Runnable() {
            @Override
            public void run() {
                List<StatsReport> reports = new ArrayList<StatsReport>();
                double now = System.currentTimeMillis();
                for (MediaStream s : localStreams) {
                    for (AudioTrack t : s.audioTracks) {
                        reports.add(new StatsReport("ssrc_" + t.id(), "ssrc", now, new StatsReport.Value[]{
                                new StatsReport.Value("audioInputLevel", "0"), new StatsReport.Value("packetsSent", "0"),
                                new StatsReport.Value("packetsLost", "0")}));
                    }
                    for (VideoTrack t : s.videoTracks) {
                        reports.add(new StatsReport("ssrc_" + t.id(), "ssrc", now, new StatsReport.Value[]{
                                new StatsReport.Value("googFrameRateInput", "0"), new StatsReport.Value("packetsSent", "0"),
                                new StatsReport.Value("packetsLost", "0")}));
                    }
                }
                statsObserver.onComplete(reports.toArray(new StatsReport[0]));
            }
        });
        return true;
    }

    public void dispose() {
        disposed = true;
        for (DataChannel channel : dataChannels) {
            channel.setState(DataChannel.State.CLOSED);
        }
        localStreams.clear();
        remoteStreams.clear();
    }

    /** The media sections of an SDP text. */
    static class Sdp {
        static class Section {
            String kind, port, mid, dir = "sendrecv", msidLabel, msidTrack;

            boolean sends() {
                return dir.equals("sendrecv") || dir.equals("sendonly");
            }

            boolean receives() {
                return dir.equals("sendrecv") || dir.equals("recvonly");
            }
        }

        static List<Section> parse(String text) {
            List<Section> out = new ArrayList<Section>();
            Section m = null;
            // Only m=, mid, direction and msid lines are read; remote codecs, candidates and
            // fingerprints go unchecked, unlike the real engine.
            for (String line : text.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] f = line.substring(2).split(" ");
                    m = new Section();
                    m.kind = f[0];
                    m.port = f.length > 1 ? f[1] : "0";
                    m.mid = f[0];
                    out.add(m);
                } else if (m != null && line.startsWith("a=mid:")) {
                    m.mid = line.substring(6).trim();
                } else if (m != null && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                    m.dir = line.substring(2);
                } else if (m != null && (line.startsWith("a=msid:") || line.matches("a=ssrc:\\d+ msid:.*"))) {
                    String[] f = line.substring(line.indexOf("msid:") + 5).trim().split(" ");
                    m.msidLabel = f[0];
                    m.msidTrack = f.length > 1 ? f[1] : null;
                }
            }
            return out;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "PeerConnection[%s, ice %s, %d ICE servers]", signalingState, iceState, iceServers == null ? 0 : iceServers.size());
    }
}

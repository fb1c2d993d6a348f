// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}

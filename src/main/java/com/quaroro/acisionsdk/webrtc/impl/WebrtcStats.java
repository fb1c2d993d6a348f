/*
 * Periodically polls the session's peer connection for WebRTC statistics and turns them into
 * per-media figures and a call quality level from 0 to 5. start schedules a repeating Handler task
 * that requests stats on each tick. The asynchronous onComplete reply picks out the audio and
 * video ssrc reports, converts jitter and round-trip time to seconds, and passes them to
 * updateStats. updateStats works out packet loss from counter deltas against the previous sample,
 * scores each medium, multiplies the scores into an overall level and posts the result to the
 * session through statsUpdated. The previous audio and video maps are kept between ticks, so each
 * update depends on the one before it.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

public class WebrtcStats implements StatsObserver {
    private static final String TAG = "ASDK-WebrtcStats";
    private WebrtcSessionImpl webrtcSession;

    // Bounds used to map packet loss, jitter and round trip time to a quality factor
    private final static double MIN_PACKET_LOSS = 0.0;
    /**
     * Each factor falls linearly from 1 at its MIN bound to 0 at its MAX bound and is then
     * clamped; for example, packet loss 0.005 gives (0.01 - 0.005) / 0.01 = 0.5.
     */
    private final static double MAX_PACKET_LOSS = 0.01;
    /**
     * The jitter and RTT bounds are in seconds, which matches the millisecond values divided by
     * 1000 in onComplete.
     */
    private final static double MIN_JITTER = 0.02; // 20ms
    private final static double MAX_JITTER = 0.1; // 100ms
    private final static double MIN_RTT = 0.1; // 100ms
    private final static double MAX_RTT = 0.8; //800ms

    /**
     * The last overall level from updateStats: 0 when no medium reported, otherwise 1 to 5.
     */
    private int currentQuality;
    /**
     * The previous sample's counters serve as the baseline for packet loss deltas; they are
     * replaced on every update, including by an empty map when that medium is missing.
     */
    private Map<String, String> lastAudioStats;
    private Map<String, String> lastVideoStats;
    /**
     * A self-reposting task driven by handler; handler is created in start and cleared in stop.
     */
    Runnable timerRunnable;
    Handler handler;

    WebrtcStats(WebrtcSessionImpl webrtcSession) {
        this.webrtcSession = webrtcSession;
        this.lastAudioStats = new HashMap<String, String>();
        this.lastVideoStats = new HashMap<String, String>();
    }

    /**
     * collectInterval is in seconds, so 2.5 gives a 2500 ms period. new Handler() binds to the
     * calling thread's Looper, so start needs a thread that has one, and the first tick comes one
     * full period after the call.
     */
    public void start(final double collectInterval) {
        final int period = (int)(collectInterval * 1000D);

        handler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                timerTick();

                // Reposting after each tick keeps the timer running until stop removes the task.
                handler.postDelayed(this, period);
            }
        };
        this.handler.postDelayed(this.timerRunnable, period);
    }

    /**
     * Removing the pending task stops the repost chain, so no further stats requests are made.
     */
    public void stop() {
        if(this.timerRunnable != null) {
            this.handler.removeCallbacks(this.timerRunnable);
        }
        this.handler = null;
    }

    /**
     * getStats reports asynchronously to onComplete on this object. With no session or peer
     * connection, a tick only logs a warning and the timer keeps running.
     */
    private void timerTick() {
        if(this.webrtcSession != null && this.webrtcSession.getPeerConnection() != null){
            this.webrtcSession.getPeerConnection().getStats(this,null);
        } else {
            Log.w(TAG,"No wertc peer connection to collect stats from");
        }
    }

    /**
     * Only reports of type ssrc are read. A report with audioInputLevel counts as audio, one with
     * googFrameRateInput counts as video, and all others are ignored. If several reports of the
     * same medium appear, later values overwrite earlier ones in the same map.
     */
    @Override
    public void onComplete(StatsReport[] statsReports) {

        // Collect stats from the report
        Map<String,String> aStats = new HashMap<String,String>();
        Map<String,String> vStats = new HashMap<String,String>();
        for(StatsReport report : statsReports) {
            switch (report.type) {
                case "ssrc":
                {
                    StatsReport.Value[] values = report.values;
                    // Flattens the report's name/value pairs so stats can be looked up by name.
                    HashMap<String, String> reportStats = new HashMap<String, String>();
                    for (StatsReport.Value value : values) {
                        reportStats.put(value.name, value.value);
                    }
                    // Determine media from the report
                    if(reportStats.get("audioInputLevel") != null) {

                        // Audio
                        Log.d(TAG,"audio tx stat type: "+report.type+", id: "+report.id);
                        String aps = reportStats.get("packetsSent");
                        String apl = reportStats.get("packetsLost");

                        // Sent and lost counts are stored only together, because packet loss needs
                        // both of them.
                        if((aps != null && !aps.isEmpty()) && (apl != null && !apl.isEmpty())) {
                            aStats.put("packetsSent", aps);
                            aStats.put("packetsLost", apl);
                        }
                        String ajitt = reportStats.get("googJitterReceived");
                        Log.d(TAG,"  jitter  "+ajitt);
                        if(ajitt != null && !ajitt.isEmpty()) {
                            // Jitter arrives as whole milliseconds; for example, 35 becomes 0.035
                            // seconds, on the same scale as the jitter bounds.
                            aStats.put("jitter",Double.toString(Long.parseLong(ajitt)/1000D));
                        }
                        String artt = reportStats.get("googRtt");
                        Log.d(TAG,"  rtt  "+artt);
                        if(artt != null && !artt.isEmpty()) {
                            long rtt = Long.parseLong(artt);
                            // A negative RTT is treated as unavailable and left out, so no RTT
                            // factor applies to this sample.
                            if(rtt >= 0) {
                                aStats.put("roundTripTime", Double.toString(rtt / 1000D));
                            }
                        }
                    } else if (reportStats.get("googFrameRateInput") != null) {

                        // Video
                        Log.d(TAG,"video tx stat type: "+report.type+", id: "+report.id);
                        String vps = reportStats.get("packetsSent");
                        String vpl = reportStats.get("packetsLost");

                        if((vps != null && !vps.isEmpty()) && (vpl != null && !vpl.isEmpty())) {
                            vStats.put("packetsSent", vps);
                            vStats.put("packetsLost", vpl);
                        }
                        String vjitt = reportStats.get("googJitterReceived");
                        Log.d(TAG,"  jitter  "+vjitt);
                        if(vjitt != null && !vjitt.isEmpty()) {
                            vStats.put("jitter",Double.toString(Long.parseLong(vjitt)/1000D));
                        }
                        String vrtt = reportStats.get("googRtt");
                        Log.d(TAG,"  rtt  "+vrtt);
                        if(vrtt != null && !vrtt.isEmpty()) {
                            long rtt = Long.parseLong(vrtt);
                            if(rtt >= 0) {
                                vStats.put("roundTripTime", Double.toString(rtt / 1000D));
                            }
                        }
                        // The picture loss, full-intra and NACK counters are passed through for
                        // video only and have no effect on quality.
                        String pli = reportStats.get("googPlisReceived");
                        if(pli != null && !pli.isEmpty()) {
                            vStats.put("pliCount", pli);
                        }
                        String fir = reportStats.get("googFirsReceived");
                        if(fir != null && !fir.isEmpty()) {
                            vStats.put("firCount", fir);
                        }
                        String nack = reportStats.get("googNacksReceived");
                        if(nack != null && !nack.isEmpty()) {
                            vStats.put("nackCount", nack);
                        }
                    }   //google audio / video
                }   //case "ssrc"
            }   //switch
        }   //for

        // Update with stats found in the report
        this.updateStats(aStats,vStats);
    }

    /**
     * Each non-empty medium gets a packetLoss value (when it can be derived) and its own quality
     * factor; the overall quality is the product of these factors. A medium with no data is left
     * out of the posted map.
     */
    protected void updateStats(Map<String,String> aStats,Map<String,String> vStats) {

        // Calculate packet loss and global quality
        Map<String,String> newAudioStats = new HashMap<String,String>();
        Map<String,String> newVideoStats = new HashMap<String,String>();
        Map<String,Map<String,String>> stats = new HashMap<String,Map<String,String>>();
        double quality = 1;
        int qualitySamples = 0;
        if (aStats != null) {
            if (!aStats.isEmpty()) {
                Log.d(TAG,"Audio");
                newAudioStats.putAll(aStats);
                double aPacketLoss = this.calculatePacketLoss(newAudioStats,this.lastAudioStats);
                if(aPacketLoss >= 0) {
                    newAudioStats.put("packetLoss", Double.toString(aPacketLoss));
                    Log.d(TAG, "PacketLoss " + aPacketLoss + "");
                }
                double aQuality = this.calculateQuality(newAudioStats);
                newAudioStats.put("quality", Double.toString(aQuality));
                Log.d(TAG, "Quality " + aQuality + "");

                //Save the stats
                stats.put("audio",newAudioStats);

                //Keep the quality
                quality *= aQuality;
                ++qualitySamples;
            }
        }
        //We need only the last stats
        this.lastAudioStats = newAudioStats;

        if (vStats != null) {
            if (!vStats.isEmpty()) {
                Log.d(TAG,"Video");
                newVideoStats.putAll(vStats);
                double vPacketLoss = this.calculatePacketLoss(newVideoStats,this.lastVideoStats);
                if(vPacketLoss >= 0) {
                    newVideoStats.put("packetLoss", Double.toString(vPacketLoss));
                    Log.d(TAG, "PacketLoss " + vPacketLoss + "");
                }
                double vQuality = this.calculateQuality(newVideoStats);
                newVideoStats.put("quality", Double.toString(vQuality));
                Log.d(TAG, "Quality " + vQuality + "");

                //Save the stats
                stats.put("video",newVideoStats);

                //Keep the quality
                quality *= vQuality;
                ++qualitySamples;
            }
        }
        //We need only the last stats
        this.lastVideoStats = newVideoStats;

        // Calculate global quality in 5 steps
        int currentQuality = 0;
        if (qualitySamples > 0) {
            // Maps the product in [0,1] onto 1..5. For example, 0.5 gives 1 + floor(4.99 * 0.5) =
            // 1 + 2 = 3, and 1.0 gives 1 + floor(4.99) = 5; using 4.99 instead of 5 keeps a
            // perfect score from reaching 6.
            currentQuality += 1 + Math.floor((5 - 0.01) * quality);
        }
        this.currentQuality = currentQuality;
        Log.d(TAG,"Overall call quality "+currentQuality);

        //Post the stats and quality info
        this.webrtcSession.statsUpdated(stats,this.currentQuality);
    }

    /**
     * Returns lost / sent over the interval since previousStats, or -1 when a count is missing.
     * For example, 1000 sent and 5 lost before, then 1200 sent and 9 lost now, gives 4 / 200 =
     * 0.02. A missing baseline counts from zero, so the first sample covers all packets so far.
     */
    double calculatePacketLoss(Map<String,String> currentStats,Map<String,String> previousStats) {
        double packetLoss = -1;
        String sent =  currentStats.get("packetsSent");
        String lost = currentStats.get("packetsLost");
        String lastSent = previousStats.get("packetsSent");
        String lastLost = previousStats.get("packetsLost");

        if((sent != null && !sent.isEmpty()) && (lost != null && !lost.isEmpty())) {
            //We have Tx stats, calculate packet loss
            long lastSentCount = 0;
            long lastLostCount = 0;
            if(lastSent != null) lastSentCount = Long.parseLong(lastSent);
            if(lastLost != null) lastLostCount = Long.parseLong(lastLost);
            long sentSinceLast = Long.parseLong(sent) - lastSentCount;
            long lostSinceLast = Long.parseLong(lost) - lastLostCount;
            //Only calculate if packets were sent since the previous stats
            if(sentSinceLast > 0 && lostSinceLast >= 0) {
                packetLoss = (double)lostSinceLast / (double)sentSinceLast;
            }
        }
        return packetLoss;
    }

    /**
     * Multiplies the clamped factors for whichever of packetLoss, jitter and roundTripTime are
     * present. For example, loss 0.005 (factor 0.5), jitter 0.06 s ((0.1 - 0.06) / 0.08 = 0.5) and
     * RTT 0.45 s ((0.8 - 0.45) / 0.7 = 0.5) give 0.125. With none of them present it returns 0,
     * not 1.
     */
    double calculateQuality(Map<String,String> currentStats) {

        //Read the stats
        double packetLoss = -1;
        double jitter = -1;
        double roundTripTime = -1;
        String aPacketLoss = currentStats.get("packetLoss");
        String aJitter = currentStats.get("jitter");
        String aRoundTripTime = currentStats.get("roundTripTime");

        // Calculate global quality based on packet loss, jitter and rtt
        double quality = 1;
        int parametersCount = 0;
        if (aPacketLoss != null) {
            packetLoss = Double.parseDouble(aPacketLoss);
            double aPacketLossFactor = (MAX_PACKET_LOSS - packetLoss) / (MAX_PACKET_LOSS - MIN_PACKET_LOSS);
            aPacketLossFactor = Math.max(0,Math.min(1,aPacketLossFactor));
            quality *= aPacketLossFactor;
            ++parametersCount;
        }
        if (aJitter != null) {
            jitter = Double.parseDouble(aJitter);
            double aJitterFactor = (MAX_JITTER - jitter) / (MAX_JITTER - MIN_JITTER);
            // Clamping pins values outside the bounds to 0 or 1, so jitter under 20 ms still
            // scores 1 and jitter over 100 ms scores 0.
            aJitterFactor = Math.max(0,Math.min(1,aJitterFactor));
            quality *= aJitterFactor;
            ++parametersCount;
        }
        if (aRoundTripTime != null) {
            roundTripTime = Double.parseDouble(aRoundTripTime);
            double aRttFactor = (MAX_RTT - roundTripTime) / (MAX_RTT - MIN_RTT);
            aRttFactor = Math.max(0,Math.min(1,aRttFactor));
            quality *= aRttFactor;
            ++parametersCount;
        }
        if (0 == parametersCount) quality = 0;
        return quality;
    }
}

// Stand-in for the WebRTC media engine (libjingle's org.webrtc Java API of 2015, a native library
// that cannot be loaded here): a plain replacement that negotiates SDP and raises the callbacks of a
// real engine, with no media flowing.
package org.webrtc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Plays out tones one by one in time, telling its observer of each, then "" when done. */
public class DtmfSender {
    public interface Observer {
        void onToneChange(String tone);
    }

    private final ScheduledExecutorService signaling;
    private Observer observer;
    private String tones = "";

    DtmfSender(ScheduledExecutorService signaling) {
        this.signaling = signaling;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean canInsertDtmf() {
        return !signaling.isShutdown();
    }

    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || !tones.matches("[0-9A-Da-d#*,]*")) {
            return false;
        }
        this.tones = tones;
        next(0, duration + interToneGap);
        return true;
    }

    /** Tells the observer of the next tone after the delay; "" once all have played. */
    private void next(long delay, final long period) {
        signaling.schedule(new Runnable() {
            @Override
            public void run() {
                String tone;
                synchronized (DtmfSender.this) {
                    tone = tones.isEmpty() ? "" : tones.substring(0, 1);
                    tones = tones.isEmpty() ? "" : tones.substring(1);
                }
                if (observer != null) observer.onToneChange(tone);
                if (!tone.isEmpty()) next(period, period);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public void dispose() {
        observer = null;
    }
}

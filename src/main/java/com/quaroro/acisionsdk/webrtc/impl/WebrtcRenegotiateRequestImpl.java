package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.webrtc.WebrtcRenegotiateRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;

import java.util.Map;

/**
 * Built once from the session's pending renegotiation fields, so later changes to the session are
 * not reflected.
 */
public class WebrtcRenegotiateRequestImpl implements WebrtcRenegotiateRequest {
  private static final String TAG = "ASDK-WebrtcRenegRequest";
  private WebrtcStreamConfiguration streamConfig;
  private Map<String, String> customHeaders;
  private boolean safe;
  private boolean recording;
  private WebrtcSessionImpl sess;

  public WebrtcRenegotiateRequestImpl(WebrtcSessionImpl wSess) {
    sess = wSess;

    //Deduce the renegotiation request data.
    //Custom headers are compared with equals so that removals are caught too.

    //custom headers
    boolean customHeadersChanged = false;
    // Null and empty header maps are treated as the same, so swapping one for the other is not a
    // change.
    if ((sess.renegotiateCustomHeaders==null || sess.renegotiateCustomHeaders.size()==0) &&
        (sess.getCustomHeaders() == null || sess.getCustomHeaders().size()==0)) {
      //exchanging one null for the other
      customHeaders = null;
    } else if (sess.renegotiateCustomHeaders == null
        || !sess.renegotiateCustomHeaders.equals(sess.getCustomHeaders())) {
      //something changed
      customHeadersChanged = true;
    }
    // getCustomHeaders() stays null unless the headers differ.
    if (customHeadersChanged) {
      customHeaders = sess.renegotiateCustomHeaders;
    }

    //stream configuration
    boolean streamsChanged = !(
      sess.renegotiateConfig.getVideoIn() == sess.getStreamConfiguration().getVideoIn() &&
      sess.renegotiateConfig.getVideoOut() == sess.getStreamConfiguration().getVideoOut() &&
      sess.renegotiateConfig.getAudioIn() == sess.getStreamConfiguration().getAudioIn() &&
      sess.renegotiateConfig.getAudioOut() == sess.getStreamConfiguration().getAudioOut()
    );
    // getStreamConfiguration() stays null unless at least one direction flag differs.
    if (streamsChanged) {
      streamConfig = sess.renegotiateConfig;
    }

    //recording
    switch (sess.renegotiateRecording) {
      // Any state other than enabling or disabling keeps the session's current recording status.
      default:
        recording = sess.isRecording();
        break;
      case enabling:
        recording = true;
        break;
      case disabling:
        recording = false;
        break;
    }

    //is safe
    boolean isSafe = (
      //if custom headers changed, then it's not safe
      customHeadersChanged == false && 
      //if video out is being added, then it's not safe
      !(sess.renegotiateConfig.getVideoOut() && !sess.getStreamConfiguration().getVideoOut()) &&
      //if audio out is being added, then it's not safe
      !(sess.renegotiateConfig.getAudioOut() && !sess.getStreamConfiguration().getAudioOut()) &&
      //if recording is being enabled, then it's not safe
      sess.renegotiateRecording != WebrtcSessionImpl.RenegotiateRecordingState.enabling
    );
    // Removing outgoing media or disabling recording still counts as safe; only additions and
    // header changes do not.
    if (!isSafe) {
      Log.d(TAG, "Decided that the change is unsafe");
    }
    safe = isSafe;
  }

  @Override
  public void accept() {
    sess.acceptReinvite();
  }

  @Override
  public void accept(WebrtcStreamConfiguration streamConfig) {
    sess.acceptReinvite(streamConfig);
  }

  @Override
  public void reject() {
    sess.rejectReinvite();
  }

  @Override
  public Map<String, String> getCustomHeaders() {
    return customHeaders;
  }

  @Override
  public WebrtcStreamConfiguration getStreamConfiguration() {
    return streamConfig;
  }
  
  @Override
  public boolean willRecord() {
    return recording;
  }

  @Override
  public boolean isSafe() {
    return safe;
  }
}

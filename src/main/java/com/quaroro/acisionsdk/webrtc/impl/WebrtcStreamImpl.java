/*
 * Wraps one WebRTC MediaStream of a session, registers itself as renderer on the stream's first
 * video track, and passes each frame on to the callbacks of registered views. Each frame records
 * its size, and a SurfaceTexture frame first has its texture updated on the SDK's master context,
 * with the render thread waiting for that to finish. Replacing the media is two-step:
 * newMediaStreamPrepare swaps in the new stream and keeps the previous one, then
 * newMediaStreamCommit or newMediaStreamRollback clears the kept stream and returns whichever one
 * the caller should release. Addresses and JSON metadata are held alongside the media.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcStream;
import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class WebrtcStreamImpl implements WebrtcStream, VideoRenderer.Callbacks {
	
	private static String TAG = "ASDK-WebrtcStream";

	private WebrtcSessionImpl session;
	private PeerConnection peerConnection;
	private MediaStream oldMediaStream;
	private MediaStream mediaStream;
	private String address;
	private String deviceAddress;
	private Map<WebrtcVideoView, VideoRenderer.Callbacks> views;
	private JSONObject metadata = new JSONObject();
	private int lastWidth;
	private int lastHeight;
	
	public WebrtcStreamImpl(WebrtcSessionImpl session, PeerConnection peerConnection, MediaStream mediaStream) {
		this.session = session;
		this.peerConnection = peerConnection;
		this.mediaStream = mediaStream;
		this.views = new ConcurrentHashMap<WebrtcVideoView, VideoRenderer.Callbacks>();
		// A renderer is only added when a video track exists, so an audio-only stream never
		// receives renderFrame calls.
		if (hasVideo()) {
			getVideoTrack().addRenderer(new VideoRenderer(WebrtcStreamImpl.this));
		}
		Log.d(TAG, String.format("%h: Created stream", this));
	}

	public void newMediaStreamPrepare(MediaStream ms) {
		Log.d(TAG, String.format("%h: Preparing new media stream",this));
		// A second prepare without commit or rollback overwrites oldMediaStream, so the stream
		// kept by the earlier prepare is no longer referenced here.
		if (this.oldMediaStream != null) {
			Log.w(TAG, "newMediaStreamPrepare called without commit or rollback");
		}
		this.oldMediaStream = this.mediaStream;
		this.mediaStream = ms;
	}

	public MediaStream newMediaStreamCommit() {
		Log.d(TAG, String.format("%h: Committing new media stream",this));
		// Null means no prepare is pending and there is nothing for the caller to release.
		if (this.oldMediaStream == null) {
			return null;
		}

		MediaStream oldStream = this.oldMediaStream;
		this.oldMediaStream = null;

		// The renderer is attached to the new stream's video track only on commit, so a
		// rolled-back stream never gets one from this object.
		if (hasVideo()) {
			getVideoTrack().addRenderer(new VideoRenderer(WebrtcStreamImpl.this));		
		}

		return oldStream;
	}

	public MediaStream newMediaStreamRollback() {
		Log.d(TAG, String.format("%h: Rolling back new media stream",this));
		if (this.oldMediaStream == null) {
			return null;
		}

		// Restores the previous stream and hands the discarded new one back to the caller.
		MediaStream newStream = this.mediaStream;
		this.mediaStream = this.oldMediaStream;
		this.oldMediaStream = null;

		return newStream;
	}
	
	
	public void setTrackEnabled(boolean enabled) {
		if(!mediaStream.videoTracks.isEmpty())
			mediaStream.videoTracks.getFirst().setEnabled(enabled);
		if(!mediaStream.audioTracks.isEmpty())
			mediaStream.audioTracks.getFirst().setEnabled(enabled);
	}

	private VideoTrack getVideoTrack() {
		return (hasVideo() ? mediaStream.videoTracks.getFirst() : null);
	}

	public void registerView(WebrtcVideoView view, VideoRenderer.Callbacks callbacks) {
		views.put(view, callbacks);
	}

	public void unregisterView(WebrtcVideoView view) {
		views.remove(view);
	}

	/**
	 * Only views still bound to this stream are cleared; a view already switched to another stream
	 * keeps it. Each check runs under that view's lock, and iterating the concurrent map stays
	 * valid if views register meanwhile.
	 */
	public void detachAllViews() {
		Log.d(TAG, String.format("%h: Detaching all views",this));
		for (WebrtcVideoView view : this.views.keySet()) {
			synchronized(view) {
				if (view.getStream() == this) {
					Log.d(TAG, String.format("%h: Detaching view %h",this,view));
					view.setStream(null);
				}
			}
		}
		views.clear();
	}

	public void setAddresses(String incommingAddress, String incommingDeviceAddress) {
		// New addresses invalidate any earlier metadata, which is reset to an empty object.
		this.metadata = new JSONObject();
		this.address = incommingAddress;
		this.deviceAddress = incommingDeviceAddress;
	}

	public void setMetadata(JSONObject metadata, boolean replaceAddresses) {
		this.metadata = metadata;
		if (replaceAddresses) {
			// Keys missing from the metadata yield optString's default rather than keeping the
			// previous addresses.
			this.address = metadata.optString("address");
			this.deviceAddress = metadata.optString("deviceAddress");
		}
	}

	public JSONObject getMetadata() {
		return this.metadata;
	}

	public PeerConnection getPeerConnection() {
		return peerConnection;
	}

	public MediaStream getMediaStream() {
		return mediaStream;
	}

	public MediaStream getOldMediaStream() {
		return oldMediaStream;
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public String getDeviceAddress() {
		return this.deviceAddress;
	}

	@Override
	public boolean canApplyRotation() {
		return true;
	}

	@Override
	public void renderFrame(VideoRenderer.I420Frame frame) {
		// Stored before any other work and read by getVideoWidth and getVideoHeight, which return
		// 0 until the first frame arrives.
		lastWidth = frame.width;
		lastHeight = frame.height;

		if (frame.textureObject instanceof SurfaceTexture) {
			final SurfaceTexture surfaceTexture = (SurfaceTexture)frame.textureObject;
			try {
				// get() blocks this render callback until updateTexImage has run; on failure the
				// error is logged and the frame is still passed to the views.
				session.getSdkwebrtc().runOnMasterContext(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						surfaceTexture.updateTexImage();
						return null;
					}					
				}).get();
			} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
				Log.e(TAG, String.format("%h: Exception updating SurfaceTexture",this),e);
			}
		}

		for (VideoRenderer.Callbacks callbacks : views.values()) {
			callbacks.renderFrame(frame);
		}
	}
	
	@Override
	public boolean hasAudio() {
		return (mediaStream.audioTracks != null && !mediaStream.audioTracks.isEmpty());
	}

	@Override
	public boolean hasVideo() {
		return (mediaStream.videoTracks != null && !mediaStream.videoTracks.isEmpty());
	}

	@Override
	public void attachVideoToView(WebrtcVideoView view) {
		view.setStream(this);
	}

	@Override
	public WebrtcSession getSession() {
		return this.session;
	}

	@Override
	public float getVideoWidth() {
		return lastWidth;
	}

	@Override
	public float getVideoHeight() {
		return lastHeight;
	}
}

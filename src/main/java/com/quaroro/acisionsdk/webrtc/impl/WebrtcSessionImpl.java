package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.impl.LoggingSingleThreadedScheduledExecutor;
import com.quaroro.acisionsdk.impl.Util;
import com.quaroro.acisionsdk.impl.sip.SipCustomHeader;
import com.quaroro.acisionsdk.impl.sip.SipHandler;
import com.quaroro.acisionsdk.impl.sip.SipInviteDetails;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.rpc.impl.RpcClient;
import com.quaroro.acisionsdk.webrtc.WebrtcOptions;
import com.quaroro.acisionsdk.webrtc.WebrtcRenegotiateRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcSession;
import com.quaroro.acisionsdk.webrtc.WebrtcSessionCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcStream;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferFeedbackCallbacks;
import com.quaroro.acisionsdk.webrtc.WebrtcTransferRequest;
import com.quaroro.acisionsdk.webrtc.WebrtcVideoView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DtmfSender;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implementation of {@link WebrtcSession}.
 */
public class WebrtcSessionImpl implements WebrtcSession, PeerConnection.Observer, DtmfSender.Observer {

	private static final String TAG = "ASDK-WebrtcSession";
	private static final String TAG_THREAD = "ASDK-WebrtcSession-Task";
	/**
	 * Session timer expiry used for INVITEs sent while this side created the recording session,
	 * and also passed to the recording service when a session is created.
	 */
	private static final int RECORDING_SESSION_TIMER_EXPIRY = 90;
	private static final String RECORDING_HEADER_FULL = "X-QuaroroSDK-RecordingSession";
	private static final String RECORDING_ADDRESS_HEADER_FULL = "X-QuaroroSDK-RecordingAddress";
	/**
	 * Appended as a parameter to our own Contact header and looked up among the remote Contact
	 * parameters; its presence on the remote side is what checkRemoteFeature reports as
	 * TOGGLE_RECORDING.
	 */
	public static final String CAP_CHANGE_FINGERPRINT = "+changefp";
	/**
	 * SIP header whose value is a JSON object mapping media stream labels to metadata objects;
	 * parsed by remoteStreamUpdateMetadata.
	 */
	private static final String MEDIA_STREAM_HEADER_FULL = "X-QuaroroSDK-MediaStreamData";
	/**
	 * Remote media streams whose label starts with this prefix are skipped in onAddStream and
	 * never shown to the application.
	 */
	private static final String MSID_INTERNAL_PREFIX = "X-QuaroroSDK-Internal";
	
	// SIP response codes
	public static final int SIP_OK = 200;
	public static final int SIP_PROGRESS = 183;
	public static final int SIP_RINGING = 180;
	public static final int SIP_BUSY_HERE = 486;
	public static final int SIP_REQUEST_PENDING = 491;
	public static final int SIP_TEMP_UNAVAILABLE = 480;
	public static final int SIP_NOT_ACCEPTABLE = 488;
	public static final int SIP_SERVER_ERROR = 501;
	public static final int SIP_TEMPORARY_REDIRECT = 302;

	/**
	 * Published remote streams keyed by the MediaStream object; an IdentityHashMap matches keys by
	 * reference, so onRemoveStream finds an entry only when handed the same object that was stored
	 * at commit.
	 */
	private IdentityHashMap<MediaStream,WebrtcStreamImpl> remoteWebrtcStreams;
	/**
	 * Streams reported by onAddStream that are waiting for the next full commit; cleared on commit
	 * and on rollback.
	 */
	protected HashSet<WebrtcStreamImpl> addedRemoteWebrtcStreams;
	/**
	 * Published streams marked for removal, either by onRemoveStream or because they belong to a
	 * replaced peer connection; cleared on commit and on rollback.
	 */
	protected HashSet<WebrtcStreamImpl> removedRemoteWebrtcStreams;
	/**
	 * Two-phase gate for remoteStreamChangesCommit: the first call only sets it, the second does
	 * the work and clears it, so publishing waits until both the SDP result and the SIP result
	 * have arrived, in whichever order.
	 */
	private volatile boolean remoteWebrtcStreamsCanCommit;
	/**
	 * Metadata from the last parsed MEDIA_STREAM_HEADER_FULL header, keyed by stream label;
	 * replaced as a whole on every parse and empty when the header is missing.
	 */
	private Map<String,JSONObject> remoteMediaStreamsMetadata;
	private String localUri;
	private String displayName, remoteContactURI;
	/**
	 * Details shared with SipHandler for the initial INVITE, re-INVITEs and transfers; the same
	 * object is refilled each time rather than rebuilt.
	 */
	private SipInviteDetails inviteDetails = new SipInviteDetails();
	private String destination, address, localAddress;
	private String remoteSdp;
	/**
	 * Target address stored by onSipRedirect when redirects are followed; consumed and cleared in
	 * onSipDisconnected when a 3xx ends the dialog.
	 */
	private String pendingRedirect;
	/**
	 * accepted is set once by accept and blocks both a second accept and a later reject.
	 */
	private boolean isInbound, accepted;
	private WebrtcVideoView remoteView, localView;
	/**
	 * remoteHold is set when a re-INVITE is taken as a remote hold; localHold is set by hold and
	 * cleared by resume.
	 */
	private boolean remoteHold, localHold;
	/**
	 * Directions to restore after hold: a remote hold saves our outgoing flags, a local hold saves
	 * our incoming flags, so only the half that was turned off is kept here.
	 */
	private WebrtcStreamConfiguration resumeConfig;
	/**
	 * Stream configuration under negotiation; set when a renegotiation starts and reset to null by
	 * renegotiateComplete.
	 */
	public WebrtcStreamConfiguration renegotiateConfig;
	/**
	 * Which side owns the renegotiation in progress, if any; checked and changed inside
	 * synchronized(this) so that a local and a remote renegotiation cannot both start.
	 */
	private volatile ReInviteState reInviteState;
	/**
	 * True while a remote re-INVITE waits for acceptReinvite or rejectReinvite; cleared first by
	 * either so a second answer is ignored.
	 */
	private boolean incomingRenegotiatePending;

	//Variables for replacing the PeerConnection for a renegotiation
	private PeerConnection oldPeerConnection;
	/**
	 * The current audio source and DTMF sender belong to the current local stream; the old ones
	 * are held while a replacement stream is prepared, then destroyed on commit or restored on
	 * rollback.
	 */
	private AudioSource audioSource, oldAudioSource;
	private DtmfSender dtmfSender, oldDtmfSender;

    //Variables to hold old values in case a renegotiation is rolled back
    Map<String,String> renegotiateCustomHeaders;
	
	/**
	 * Recording change requested by the renegotiation in progress; reset to none by both
	 * renegotiateRecordingCommit and renegotiateRecordingRollback.
	 */
	RenegotiateRecordingState renegotiateRecording = RenegotiateRecordingState.none;
	
	/**
	 * Set when ICE gathering reports COMPLETE and cleared by any other gathering state, so a new
	 * gathering round after a new local description waits again.
	 */
	private boolean haveAllICECandidates;
	/**
	 * Set once the local description is applied; together with haveAllICECandidates it decides
	 * when the INVITE or 200 OK may go out.
	 */
	private boolean haveSetLocalSessionDescription;
	/**
	 * Guards against sending twice when both the COMPLETE event and the 10-second timer reach
	 * iceGatheringComplete; reset by startCandidateGatheringTimer.
	 */
	private boolean candidateGatheringComplete;
	private Future<?> candidateGatheringTask;
	/**
	 * Makes sure the 200 OK to the initial inbound INVITE is sent at most once.
	 */
	private boolean inboundResponseSent;
	/**
	 * disconnect is set as soon as closing begins and makes most API calls do nothing;
	 * disconnected is set only when the SIP dialog has ended in onSipDisconnected.
	 */
	private boolean disconnect;
	private boolean disconnected;
	private boolean connected;
	/**
	 * Native handles held as longs; 0 means none, which is why callers test invite != 0 before
	 * ending or updating the dialog.
	 */
	private long invite, transfer_uas_ev_sub;
    private Map<String,String> customHeaders;
    /**
     * Every header of the last parsed SIP message by full name, including the recording and media
     * stream headers that the custom header map may not hold.
     */
    private Map<String, String> lastHeaders;
	/**
	 * Remembered so audio tracks created later, such as after renegotiation, start disabled while
	 * muted.
	 */
	private boolean muted = false;
	private WebrtcOptions options;
	private WebrtcStats stats;
	private WebrtcImpl sdkwebrtc;
	private WebrtcSessionCallbacks callbacks;
	private WebrtcTransferFeedbackCallbacks transferCallbacks;
	private PeerConnection peerConnection;
	/**
	 * Single-threaded executor that runs every runTask and runTaskSync task and the gathering
	 * timer in submission order.
	 */
	private ScheduledExecutorService sessionThread;
	private VideoScaling localVideoScaling, remoteVideoScaling;
	private WebrtcStreamImpl localWebrtcStream;
	/**
	 * Data channels by id; a LinkedHashMap keeps the order in which ids were added when channels
	 * are recreated.
	 */
	private Map<Integer,DataChannelInfo> dataChannels;
	
	/**
	 * Set when this side creates the recording session or adopts one named in a received header;
	 * cleared by recordingStop.
	 */
	private String recordingSessionId = null;
	private RpcClient recordingClient = null;
	/**
	 * True only when this side created the recording session; only then are SDPs routed through
	 * the recording service and the session stopped without force.
	 */
	private boolean recordingInitiator = false;
	
	/**
	 * Holds one data channel id's live channel, application callbacks and, during a peer
	 * connection replacement, the channel of the old connection until commit closes it or rollback
	 * restores it.
	 */
	private class DataChannelInfo {
		public DataChannel channel;
		public DataChannelCallbacks callbacks;
		// Used when the channel has been replaced locally
		public DataChannel oldChannel;
	}
	
	/**
	 * Id of the channel created automatically when the options ask for a data channel and none has
	 * been added.
	 */
	private static final int DEFAULT_DATACHANNEL = 0;

	/**
	 * Parameters from the remote Contact header, name to value; a parameter with no '=' maps to
	 * null.
	 */
	private HashMap<String, String> remoteCapabilities = new HashMap<>();

	/**
	 * Offer/answer constraints asking to receive audio and video with DTLS-SRTP; used for the
	 * initial offer and all answers.
	 */
	private MediaConstraints constraints;
	/**
	 * Limit on application-supplied headers; the two recording headers added internally do not
	 * count toward it.
	 */
	private static final int MAX_USER_CUSTOM_HEADERS = 30;

	/**
	 * Shared setup for both call directions; the outbound and inbound constructors call it first
	 * and then fill in direction-specific state.
	 */
	private WebrtcSessionImpl(WebrtcImpl sdk) {
        this.sdkwebrtc = sdk;
        // The SDK is told about the session before anything else, so it already knows the object
        // when later setup steps run.
        sdkwebrtc.notifySessionCreated(this);
        remoteWebrtcStreams = new IdentityHashMap<>();
        addedRemoteWebrtcStreams = new HashSet<>();
        removedRemoteWebrtcStreams  = new HashSet<>();
        remoteMediaStreamsMetadata = new HashMap<>();
        // Example: a primary address of user@domain gives localUri "<sip:user@domain>".
        this.localUri = String.format("<sip:%s>", sdkwebrtc.getPrimaryAddress());
        this.reInviteState = ReInviteState.none;
        this.inboundResponseSent = false;
        this.disconnect = false;
        this.disconnected = false;
        this.connected = false;
        this.resumeConfig = new WebrtcStreamConfiguration();
        // Installs the default callbacks so callbacks is never null before the application
        // supplies its own.
        this.setCallbacks(null);
        this.localVideoScaling = VideoScaling.PRESERVE_ASPECT_RATIO;
        this.remoteVideoScaling = VideoScaling.PRESERVE_ASPECT_RATIO;
        this.dataChannels = new LinkedHashMap<>();
        this.constraints = new MediaConstraints();
        this.constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.constraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        this.constraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        // The peer connection is created with this object as its observer before the executor
        // exists, so setup order matters if observer code is changed.
        initialisePeerConnection();
        // Create stats engine and start statistics collection
        this.stats = new WebrtcStats(this);
        this.stats.start(5.0);
        // All later tasks for this session run one at a time on this executor.
        this.sessionThread = new LoggingSingleThreadedScheduledExecutor(TAG_THREAD, "ASDK-WebrtcSession-Executor");
    }
	
	/** Create a {@link WebrtcSession} instance for an outbound call.
	 * @param dest {@link String} the destination endpoint's address
	 * @param callbacks {@link WebrtcSessionCallbacks} the callback object to use for this call
	 * @param opts {@link WebrtcOptions} the WebRTC signalling options to use
	 * @param sdk {@link WebrtcImpl} the parent SDK instance
	 * @param event_sub native pointer for a SIP event subscription
	 */
	protected WebrtcSessionImpl(String dest, WebrtcSessionCallbacks callbacks, 
			WebrtcOptions opts, WebrtcImpl sdk, long event_sub) {
		// Runs the shared setup, which already creates the peer connection and starts stats.
		this(sdk);
		Log.d(TAG, "Creating WebrtcSessionImpl for outbound call");
		this.destination = dest;
		this.address = dest;
		this.localAddress = sdk.getDeviceAddress();
		this.displayName = null;
		this.setCallbacks(callbacks);
		// The options are cloned so later changes by the caller do not reach this session.
		this.options = opts.clone();
		this.customHeaders = options.getCustomHeaders();
		// Example: 31 custom headers make construction throw; 30 are accepted.
		if (customHeaders != null && customHeaders.size() > MAX_USER_CUSTOM_HEADERS)
			throw new IllegalArgumentException("Too Many Custom Headers");
		this.isInbound = false;
		this.transfer_uas_ev_sub = event_sub;
		this.candidateGatheringComplete = false;

		// No remote streams exist yet, so this only stores the view; it is attached when a remote
		// stream is published.
		setRemoteView(this.options.getRemoteView());
		setLocalView(this.options.getLocalView());

		// Stream creation and the offer run on the session executor, so the first task sees fields
		// set by this constructor.
		runTask(new Runnable() {
			@Override
			public void run() {
				localStreamInit();
				createOffer();
			}
		});
	}

	/** Create a {@link WebrtcSession} instance for an inbound call.
	 * @param inv pointer referring to an inbound SIP INVITE dialog
	 * @param rData pointer referring to received SIP data for the INVITE
     * @param referAllowed whether this terminating session should allow REFER messages
	 * @param tDialogSupported whether this session should allow transfer dialog info
	 * @param sdk {@link WebrtcImpl} the SDK instance this endpoint is associated with
	 */
	WebrtcSessionImpl(long inv, long rData, boolean referAllowed, boolean tDialogSupported, WebrtcImpl sdk) {
		this(sdk);
		Log.d(TAG, "Creating WebrtcSessionImpl for inbound call");
		this.invite = inv;
		this.isInbound = true;
		this.accepted = false;
		this.options = new WebrtcOptions();
		this.transfer_uas_ev_sub = 0;

		// SipHandler keeps these details keyed by the INVITE handle, so later responses and
		// transfers on this dialog use them.
		this.inviteDetails.info = this;
		this.inviteDetails.localUri = this.localUri;
		// Fixed local proxy URI used for both inbound details and outbound INVITEs.
		this.inviteDetails.proxy = "sip:127.0.0.1;transport=ws";
		this.inviteDetails.referAllowed = referAllowed;
		this.inviteDetails.tdialogSupported = tDialogSupported;
		
		this.candidateGatheringComplete = false;
		
		// Advertises the fingerprint-change capability by appending ";+changefp" to our Contact
		// when the SDK has one.
		if (sdkwebrtc.getContact() != null) {
			this.inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
		} else {
			this.inviteDetails.localContact = null;
		}
		
		// Store the invite details with the invite dialog pointer as the key
		SipHandler.storeInviteDetails(invite, inviteDetails);
		
		// The From and To headers come wrapped in angle brackets; getAddressFromSipHeader strips
		// them and the sip: or sips: scheme.
		this.address = getAddressFromSipHeader(SipHandler.rDataFrom(rData));
		this.localAddress = getAddressFromSipHeader(SipHandler.rDataTo(rData));
		
		// Also refills lastHeaders, which remoteStreamUpdateMetadata and setupInboundPeer read
		// next, so this must come first.
		customHeaders = this.getHeadersFrom(rData);

		remoteStreamUpdateMetadata();

		// Reads the remote Contact parameters so checkRemoteFeature can answer before the call is
		// accepted.
		updateRemoteCapabilities(rData);
		this.remoteContactURI = getAddressFromSipHeader(SipHandler.getContactURI(rData));

		// Send 180 ringing
		SipHandler.inviteResponse(invite, rData, SIP_RINGING, null, null);

		// Grab the remote SDP and its stream configuration
		long sdpHandle = SipHandler.getRemoteSdp(rData);
		// The remote offer is kept as text and as a stream configuration; it is applied to the
		// peer connection later, in setupInboundPeer or accept.
		this.options.setStreamConfiguration(getStreamConfigFromSdp(sdpHandle));
		this.remoteSdp = SipHandler.sdpGet(sdpHandle);
	}
	
	/**
	 * Every peer connection this session creates, including replacements during renegotiation,
	 * uses the SDK's ICE servers, the current constraints and this object as observer.
	 */
	private void initialisePeerConnection() {
		peerConnection = sdkwebrtc.getPeerConnectionFactory().createPeerConnection(
				sdkwebrtc.getIceServers(),
				this.constraints, this);
	}
	
	protected PeerConnection getPeerConnection() {
		return peerConnection;
	}

	// Prepares to change the peer connection and/or stream; the peer connection
	// is replaced when the remote supports changing the fingerprint.
	private void renegotiatePeerConnectionPrepare() {
		Log.d(TAG, "Preparing peer connection/stream changes");
		// A new peer connection is made only when the remote advertises fingerprint change and
		// either there is no recording session or the recording state is changing; example:
		// recording active and unchanged keeps the current connection even if the remote supports
		// the change.
		if (checkRemoteFeature(Feature.TOGGLE_RECORDING)
				&& (recordingSessionId == null ||
				renegotiateRecording != RenegotiateRecordingState.none)) {
			Log.d(TAG, "Remote supports fingerprint change, replacing peer connection");
			oldPeerConnection = peerConnection;
			// The existing channels belong to the old connection, so they are parked in oldChannel
			// and the live slot is emptied; commit closes them, rollback puts them back.
			for (DataChannelInfo d : dataChannels.values()) {
				d.oldChannel = d.channel;
				d.channel = null;
			}
			initialisePeerConnection();
		}
	}
	
	// Called after renegotiatePeerConnectionPrepare. If a new peer connection was created,
	// it has no streams yet. If a new peer connection was not created,
	// and the stream configuration has not changed, the existing stream can be kept.
	// Otherwise, the existing stream needs to be removed and replaced with a new one.
	private void renegotiatePeerConnectionUpdateStreams() {
		// Without a new peer connection the current stream can stay only when the sending side is
		// unchanged; otherwise it is taken off the connection before a new one is added.
		if (oldPeerConnection == null) {
			if (options.getStreamConfiguration().sendingStreamsEqual(renegotiateConfig)) {
				Log.d(TAG, "Peer connection not replaced and sending streams unchanged, not changing stream");
				return;
			} else {
				Log.d(TAG, "Peer connection not replaced, removing existing stream");
				peerConnection.removeStream(localWebrtcStream.getMediaStream());
			}
		}
		Log.d(TAG, "Creating new stream with updated configuration");
		// localMediaStreamCreate overwrites dtmfSender and audioSource, so the current ones are
		// moved aside first to be destroyed on commit or restored on rollback.
		oldDtmfSender = dtmfSender;
		oldAudioSource = audioSource;
		dtmfSender = null;
		audioSource = null;
		// The new stream is staged in the local WebrtcStreamImpl, which keeps the previous stream
		// until commit or rollback decides which one survives.
		localWebrtcStream.newMediaStreamPrepare(localMediaStreamCreate(renegotiateConfig));
	}
	
	private void renegotiatePeerConnectionRollback() {
		Log.d(TAG, "Rolling back peer connection/stream changes");
		// A non-null result means a new stream was staged; it is removed from the connection and
		// destroyed, and the parked audio source and DTMF sender become current again.
		MediaStream localStream = localWebrtcStream.newMediaStreamRollback();
		if (localStream != null) {
			Log.d(TAG, "New stream was created, rolling back");
			peerConnection.removeStream(localStream);
			localMediaStreamDestroy(dtmfSender, localStream, audioSource);
			dtmfSender = oldDtmfSender;
			audioSource = oldAudioSource;
			oldDtmfSender = null;
			oldAudioSource = null;
		}
		// A replaced connection is disposed and the parked one restored, which also restores the
		// streams still attached to it.
		if (oldPeerConnection != null) {
			Log.d(TAG, "Peer connection was replaced, rolling back");
			peerConnection.dispose();
			peerConnection = oldPeerConnection;
			oldPeerConnection = null;
		}
		// Channels parked during prepare become live again; ids that were not parked keep their
		// current channel.
		for (DataChannelInfo d : dataChannels.values()) {
			if (d.oldChannel != null) {
				d.channel = d.oldChannel;
				d.oldChannel = null;
			}
		}
	}
	
	private void renegotiatePeerConnectionCommit() {
		Log.d(TAG, "Committing peer connection/stream changes");
		// A non-null result is the previous stream that the staged one replaced; it is removed
		// from the old connection before that connection is disposed.
		MediaStream oldLocalStream = localWebrtcStream.newMediaStreamCommit();
		if (oldPeerConnection != null) {
			Log.d(TAG, "Peer connection was replaced, closing old peer connection");
			if (oldLocalStream != null) {
				Log.v(TAG, "Removing local MediaStream from old PeerConnection");
				oldPeerConnection.removeStream(oldLocalStream);
			}
			Log.v(TAG, "Disposing old PeerConnection");
			oldPeerConnection.dispose();
			oldPeerConnection = null;
		}
		// The previous stream is destroyed with the audio source and DTMF sender that were parked
		// with it.
		if (oldLocalStream != null) {
			Log.d(TAG, "New stream was created, destroying old stream");
			localMediaStreamDestroy(oldDtmfSender, oldLocalStream, oldAudioSource);
			oldDtmfSender = null;
			oldAudioSource = null;
		}
		// Channels of the disposed connection are closed and disposed; live channels are not
		// touched.
		for (DataChannelInfo d : dataChannels.values()) {
			if (d.oldChannel != null) {
				d.oldChannel.close();
				d.oldChannel.dispose();
				d.oldChannel = null;
			}
		}
	}
	
	/**
	 * The DTMF sender goes first because it was created from the stream's audio track; the video
	 * source is released only when the stream had video, which must be read before dispose.
	 */
	private void localMediaStreamDestroy(DtmfSender dtmfSender, MediaStream localMediaStream, AudioSource audioSource) {
		boolean releaseVideoSource = false;
		if (dtmfSender != null) {
			Log.v(TAG, "Disposing DtmfSender");
			dtmfSender.dispose();
		}
		if (localMediaStream != null) {
			Log.v(TAG, "Disposing local MediaStream");
			releaseVideoSource = !localMediaStream.videoTracks.isEmpty();
			localMediaStream.dispose();
		}
		if (audioSource != null) {
			Log.v(TAG, "Disposing AudioSource");
			audioSource.dispose();
		}
		if (releaseVideoSource) {
			Log.v(TAG, "Releasing VideoSource");
			sdkwebrtc.releaseVideoSource(false);
		}
	}
	
	/**
	 * Creates a stream labelled with a random UUID, adds video and audio tracks as the
	 * configuration asks, attaches it to the current peer connection, and as a side effect
	 * replaces the audioSource and dtmfSender fields.
	 */
	private MediaStream localMediaStreamCreate(WebrtcStreamConfiguration config) {
		// Lower-casing with Locale.US keeps the label the same on devices whose default locale
		// changes letter case rules.
		String uuid = UUID.randomUUID().toString().toLowerCase(Locale.US);
		Log.d(TAG, String.format("New stream UUID = %s", uuid));
		MediaStream localStream = sdkwebrtc.getPeerConnectionFactory().createLocalMediaStream(uuid);
		if (config.getVideoOut()) {
			// The rear or front camera choice comes from the session options, not from the
			// configuration passed in.
			VideoSource videoSource = sdkwebrtc.createVideoSource(options.getUseRearCamera(), getConstraints(config));
			// When no video source is available the stream is built without video, and the call
			// continues with audio only.
			if (videoSource != null) {
				Log.d(TAG, "Creating track using source");
				String videoUuid = UUID.randomUUID().toString().toLowerCase(Locale.US);
				VideoTrack localVideoTrack = sdkwebrtc.getPeerConnectionFactory().createVideoTrack(videoUuid, videoSource);
				localStream.addTrack(localVideoTrack);
			}
		}
		AudioTrack localAudioTrack = null;
		if (config.getAudioOut()) {
			MediaConstraints audioConstraints = new MediaConstraints();
			String audioUuid = UUID.randomUUID().toString().toLowerCase(Locale.US);
			// This overwrites audioSource, so callers that need the previous one must save it
			// before calling.
			audioSource = sdkwebrtc.getPeerConnectionFactory().createAudioSource(audioConstraints);
			localAudioTrack = sdkwebrtc.getPeerConnectionFactory().createAudioTrack(audioUuid, audioSource);
			if (muted)
				localAudioTrack.setEnabled(false);
			
			localStream.addTrack(localAudioTrack);
		}
		// The stream must be on the peer connection before a DTMF sender can be made from its
		// audio track.
		peerConnection.addStream(localStream);

		// Without outgoing audio there is no DTMF sender, and sendDTMF then returns false.
		if (localAudioTrack != null) {
		    dtmfSender = peerConnection.createDtmfSender(localAudioTrack);
		    dtmfSender.registerObserver(this);
		}

		return localStream;
	}
	
	/**
	 * Builds camera constraints from the configuration: explicit mandatory and optional maps are
	 * copied, nonzero width, height, aspect ratio and frame rate become optional min and max
	 * pairs, and the JSON constraint text is mapped as described below.
	 */
	public MediaConstraints getConstraints(WebrtcStreamConfiguration config) {
		MediaConstraints constraints = new MediaConstraints();
		
		if (config.getMandatoryVideoConstraints() != null) {
			for (Map.Entry<String,String> entry : config.getMandatoryVideoConstraints().entrySet())
				constraints.mandatory.add(
						new MediaConstraints.KeyValuePair(entry.getKey(), entry.getValue()));
		}
		
		if (config.getOptionalVideoConstraints() != null) {
			for (Map.Entry<String,String> entry : config.getOptionalVideoConstraints().entrySet())
				constraints.optional.add(
						new MediaConstraints.KeyValuePair(entry.getKey(), entry.getValue()));
		}
		
		// Example: width 640 adds optional minWidth=640 and maxWidth=640; a width of 0 adds
		// nothing.
		if (config.getWidth() != 0) {
			addMinAndMaxConstraints(
					constraints.optional, "width", String.valueOf(config.getWidth()));
		}
		
		if (config.getHeight() != 0) {
			addMinAndMaxConstraints(
					constraints.optional, "height", String.valueOf(config.getHeight()));
		}
		
		if (config.getAspectRatio() != 0) {
			addMinAndMaxConstraints(
					constraints.optional, "aspectRatio", String.valueOf(config.getAspectRatio()));
		}
		
		if (config.getFrameRate() != 0) {
			addMinAndMaxConstraints(
					constraints.optional, "frameRate", String.valueOf(config.getFrameRate()));
		}
		
		// The JSON text is an object keyed by constraint name; each value is either an object with
		// exact, ideal, min or max entries or a plain value.
		if (config.getVideoConstraints() != null) {
			try {
				JSONObject jsonConstraints = new JSONObject(config.getVideoConstraints());
				Iterator<String> keys = jsonConstraints.keys();
				while (keys.hasNext()) {
					String name = keys.next();
					JSONObject obj = jsonConstraints.optJSONObject(name);
					if (obj != null) {
						// This value is an object with keys "exact"/"ideal"/"min"/"max",
						// which take various mandatory/optional constraint forms depending
						// on which is supplied.
						String value = obj.optString("exact", null);
						// Example: {"height":{"exact":480}} adds mandatory minHeight=480 and
						// maxHeight=480; an ideal value adds the same pair as optional.
						if (value != null) {
							Log.d(TAG, String.format(
									"Constraints: exact value %s for name %s", value, name));
							addMinAndMaxConstraints(constraints.mandatory, name, value);
						}
						value = obj.optString("ideal", null);
						if (value != null) {
							Log.d(TAG, String.format(
									"Constraints: ideal value %s for name %s", value, name));
							addMinAndMaxConstraints(constraints.optional, name, value);
						}
						// min and max are each mandatory and added alone; example
						// {"frameRate":{"min":15,"max":30}} gives minFrameRate=15 and
						// maxFrameRate=30.
						value = obj.optString("min", null);
						if (value != null) {
							Log.d(TAG, String.format(
									"Constraints: min value %s for name %s", value, name));
							addMinConstraint(constraints.mandatory, name, value);
						}
						value = obj.optString("max", null);
						if (value != null) {
							Log.d(TAG, String.format(
									"Constraints: max value %s for name %s", value, name));
							addMaxConstraint(constraints.mandatory, name, value);
						}
					} else {
						// This name has value directly supplied.
						String value = jsonConstraints.optString(name);
						if (value == null) {
							continue;
						} else if (name.equals("width") || name.equals("height") || 
								name.equals("aspectRatio") || name.equals("frameRate")) {
							Log.d(TAG, String.format(
									"Constraints: exact value %s for name %s (scalar value treated as exact)", 
									value, name));
							// Example: {"width":1280} gives mandatory minWidth=1280 and
							// maxWidth=1280; any other name, such as {"foo":"bar"}, is added
							// unchanged as mandatory foo=bar.
							addMinAndMaxConstraints(constraints.mandatory, name, value);
						} else {
							Log.d(TAG, String.format(
									"Constraints: Unknown constraint with value %s for name %s", value, name));
							constraints.mandatory.add(new MediaConstraints.KeyValuePair(name, value));
						}
					}
				}
			} catch (JSONException e) {
				// On a parse error the pairs added before the failure are kept, and the earlier
				// non-JSON constraints stay in place.
				Log.e(TAG, "Failed to parse JSON constraints", e);
			}
		}
		
		return constraints;
	}

	private void addMinAndMaxConstraints(
			List<MediaConstraints.KeyValuePair> constraints, String name, String value) { 
		addMinConstraint(constraints, name, value);
		addMaxConstraint(constraints, name, value);
	}

	/**
	 * The name gets its first letter upper-cased and "min" in front; example: aspectRatio becomes
	 * minAspectRatio.
	 */
	private void addMinConstraint(
			List<MediaConstraints.KeyValuePair> constraints, String name, String value) {
		String minName = String.format("min%s", 
				name.substring(0,1).toUpperCase() + name.substring(1));
		constraints.add(new MediaConstraints.KeyValuePair(minName, value));
	}
	
	private void addMaxConstraint(
			List<MediaConstraints.KeyValuePair> constraints, String name, String value) {
		String maxName = String.format("max%s", 
				name.substring(0,1).toUpperCase() + name.substring(1));
		constraints.add(new MediaConstraints.KeyValuePair(maxName, value));
	}

	/**
	 * Channels use label "DC" plus the id and are ordered; each observer is given the id so it can
	 * look up the current entry in dataChannels when events arrive.
	 */
	private DataChannel createDataChannel(int id) {
		Log.d(TAG, String.format("Opening data channel %d", id));
		DataChannel.Init dcinit = new DataChannel.Init();
		dcinit.ordered = true;
		dcinit.negotiated = false;
		dcinit.id = id;
		String label = String.format("DC%d", id);
		DataChannel channel = peerConnection.createDataChannel(label, dcinit);
		channel.registerObserver(new DataChannelObserver(id));
		return channel;
	}

	/**
	 * The offer uses the session constraints; success continues in offerCreatedWithSDP, failure
	 * reports an error to the application.
	 */
	private void createOffer() {
		peerConnection.createOffer(new SdpObserver() {
			@Override
			public void onCreateSuccess(final SessionDescription sdp) {
				offerCreatedWithSDP(sdp);
			}

			@Override
			public void onCreateFailure(String s) {
				Log.e(TAG, String.format("createOffer failed: %s", s));
				reportError("Create local offer failed");
			}

			@Override
			public void onSetSuccess() {}
			
			@Override
			public void onSetFailure(String s) {}
			
		}, constraints);
	}
	
	/**
	 * The SDP callback is moved onto the session executor before the description is edited and
	 * applied.
	 */
	private void offerCreatedWithSDP(final SessionDescription sdp) {
		runTask(new Runnable() {
			@Override
			public void run() {
				// The offer is edited to match the configured audio and video directions before it
				// becomes the local description.
				SessionDescription tweakedSdp = tweakSDP(sdp, options.getStreamConfiguration());
				peerConnection.setLocalDescription(new SdpObserver() {
					@Override
					public void onSetSuccess() {
						localSDPSet();
					}
					
					@Override
					public void onSetFailure(String s) {
						Log.e(TAG, String.format("offerCreatedWithSDP failed: %s", s));
						reportError("Setting local session description failed");
					}
					
					@Override
					public void onCreateSuccess(SessionDescription sdp) {}
					
					@Override
					public void onCreateFailure(String s) {}
				}, tweakedSdp);
			}
		});
	}

	/**
	 * Only the media directions are changed, through SipHandler, and the original type (offer or
	 * answer) is kept.
	 */
	private SessionDescription tweakSDP(SessionDescription in, WebrtcStreamConfiguration config) {
		String instr = in.description;
		SessionDescription.Type type = in.type;
		String sdp = SipHandler.sdpModifyStreamConfig(instr, 
				config.getVideoIn(), config.getVideoOut(), 
				config.getAudioIn(), config.getAudioOut());
		return new SessionDescription(type, sdp);
	}

	/**
	 * If gathering already finished the INVITE goes out now; otherwise a 10-second timer is
	 * started and iceGatheringComplete sends it.
	 */
	private void localSDPSet() {
		runTask(new Runnable() {
			@Override
			public void run() {
				haveSetLocalSessionDescription = true;
				if (haveAllICECandidates) {
					sendInviteOrResponse();
				} else {
					startCandidateGatheringTimer();
				}
			}
		});
	}
	
	/**
	 * Fills the shared invite details and starts the outbound dialog; the returned handle becomes
	 * invite and is used for all later SIP actions on this call.
	 */
	private void sendInvite(String sdp) {
		inviteDetails.sdp = sdp;
		inviteDetails.localUri = localUri;
		if (sdkwebrtc.getContact() != null) {
			inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
		} else {
			this.inviteDetails.localContact = null;
		}
		// Example: destination user@domain gives "<sip:user@domain;transport=ws>".
		inviteDetails.destUri = String.format("<sip:%s;transport=ws>", destination);
		inviteDetails.target = null;
		// While this side created the recording session, the session timer is always used with a
		// 90-second expiry; otherwise the SDK settings apply.
		if (recordingInitiator) {
			inviteDetails.alwaysUseSessionTimer = true;
			inviteDetails.sessionTimerExpiry = RECORDING_SESSION_TIMER_EXPIRY;
		} else {
			inviteDetails.alwaysUseSessionTimer = sdkwebrtc.getSessionTimerAlwaysUse();
			inviteDetails.sessionTimerExpiry = sdkwebrtc.getSessionTimerExpiry();
		}
		// The header array is sized exactly; example: 3 application headers while recording
		// initiator give 5 entries, the last two being the recording headers.
		inviteDetails.customHeaderCount = 0;
		if (options.getCustomHeaders() != null)
			inviteDetails.customHeaderCount = options.getCustomHeaders().size();
		if (recordingInitiator)
			inviteDetails.customHeaderCount += 2;
		inviteDetails.customHeaders = new SipCustomHeader[inviteDetails.customHeaderCount];
		int chidx = 0;
		if (options.getCustomHeaders() != null) {
			for (Map.Entry<String,String> custom : options.getCustomHeaders().entrySet()) {
				// Application header names are stored without the prefix and sent as "X-" plus the
				// name.
				inviteDetails.customHeaders[chidx++] = new SipCustomHeader(
						String.format("X-%s", custom.getKey()), custom.getValue());
			}
		}
		if (recordingInitiator) {
			inviteDetails.customHeaders[chidx++] = new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId);
			inviteDetails.customHeaders[chidx++] = new SipCustomHeader(RECORDING_ADDRESS_HEADER_FULL, recordingClient.getAddress());
		}

		inviteDetails.username = sdkwebrtc.getCredUsername();
		inviteDetails.password = sdkwebrtc.getCredPassword();
		inviteDetails.proxy = "sip:127.0.0.1;transport=ws";
		inviteDetails.tdialogSupported = false;
		inviteDetails.referAllowed = false;
		inviteDetails.info = this;
		Log.d(TAG, "Sending invite");
		this.invite = SipHandler.inviteCreate(inviteDetails);
	}

	/**
	 * Teardown order matters: the gathering timer is stopped, each local stream is removed from
	 * its connection before that connection is disposed, and only then are streams, sources and
	 * data channels released.
	 */
	private void closePeerConnection() {
		try {
			stopCandidateGatheringTimer();
			if (peerConnection != null) {
				Log.d(TAG, "Closing current peer connection");
				if (localWebrtcStream != null) {
					Log.v(TAG, "Removing local MediaStream from current PeerConnection");
					// The local stream is detached from the connection before dispose so it can be
					// destroyed separately below.
					peerConnection.removeStream(localWebrtcStream.getMediaStream());
				}
				Log.v(TAG, "Disposing current PeerConnection");
				peerConnection.dispose();
				peerConnection = null;
			}
			Log.v(TAG, "Disposing current streams");
			if (localWebrtcStream != null) {
				// Destroys the current stream with its DTMF sender and audio source, then clears
				// both fields so nothing disposes them again.
				localMediaStreamDestroy(dtmfSender, localWebrtcStream.getMediaStream(), audioSource);
			}
			dtmfSender = null;
			audioSource = null;
			for (DataChannelInfo d : dataChannels.values()) {
				if (d.channel != null) {
					d.channel.close();
					d.channel.dispose();
				}
				if (d.oldChannel != null) {
					d.oldChannel.close();
					d.oldChannel.dispose();
				}
			}
			// Both live and parked channels are closed and disposed, then the map is emptied.
			dataChannels.clear();
			if (oldPeerConnection != null) {
				Log.d(TAG, "Closing old peer connection");
				// Present only if the call ends in the middle of a renegotiation that replaced the
				// peer connection.
				if (localWebrtcStream != null && localWebrtcStream.getOldMediaStream() != null) {
					Log.v(TAG, "Removing local MediaStream from old PeerConnection");
					oldPeerConnection.removeStream(localWebrtcStream.getOldMediaStream());
				}
				Log.v(TAG, "Disposing old PeerConnection");
				oldPeerConnection.dispose();
				oldPeerConnection = null;
			}
			Log.v(TAG, "Disposing old streams");
			if (localWebrtcStream != null) {
				localMediaStreamDestroy(oldDtmfSender, localWebrtcStream.getOldMediaStream(), 
						oldAudioSource);
			}
			oldDtmfSender = null;
			oldAudioSource = null;
			localWebrtcStream = null;
		} finally {
			// Runs even if teardown throws; after this the executor accepts no new tasks, and
			// runTask only logs the rejection.
			this.sessionThread.shutdownNow();
		}
	}

	/**
	 * Ends the call from the SDK side: the dialog is ended with 480, media is torn down at once,
	 * and the application gets onClose(480) without waiting for a SIP disconnect event.
	 */
	void disconnect() {
		runTask(new Runnable() {
			@Override
			public void run() {
				if (invite != 0) {
					Log.d(TAG, "inviteEnd in disconnect");
					// Sent only when a dialog exists.
					SipHandler.inviteEnd(invite, SIP_TEMP_UNAVAILABLE, null);
				}

				closePeerConnection();
				if (stats != null) {
					stats.stop();
					stats = null;
				}

				// Set after teardown, inside the task, so API calls made before the task runs are
				// still processed.
				disconnect = true;
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onClose(SIP_TEMP_UNAVAILABLE);
					}
					
				});
				
				// Forced stop so the recording session is closed even when this side did not
				// create it.
				sdkwebrtc.notifySessionEnded(WebrtcSessionImpl.this);
				//clear any recording session info
				recordingStop(true);
			}
			
		});
	}

	/**
	 * Expects the value wrapped in one leading and one trailing character; example:
	 * "<sip:user@domain>" gives user@domain and "<sips:user@domain>" gives the same.
	 */
	private String getAddressFromSipHeader(final String header) {
		String sipAddress = header.substring(1, header.length()-1);
		if (sipAddress.startsWith("sip:")) {
			sipAddress = sipAddress.substring(4);
		} else if (sipAddress.startsWith("sips:")) {
			sipAddress = sipAddress.substring(5);
		}
		return sipAddress;
	}
	
	/**
	 * When the message has no Contact parameters the previous map is kept; otherwise the map is
	 * replaced.
	 */
	private void updateRemoteCapabilities(final long rData) {
		Pattern paramSplitter = Pattern.compile("=");
		String[] params = SipHandler.getContactParams(rData);
		if (params != null) {
			remoteCapabilities = new HashMap<>(params.length);
			for (String param : params) {
				// Splits at the first '=' only; example: "a=b=c" stores a with value b=c,
				// "+changefp" stores +changefp with null, and an entry starting with '=' is
				// skipped because its name is empty.
				String[] paramParts = paramSplitter.split(param, 2);
				if (!paramParts[0].isEmpty()) {
					String value = null;
					if (paramParts.length > 1) {
						value = paramParts[1];
					}
					Log.d(TAG, "Added remote capability " + paramParts[0] + "=" + value);
					remoteCapabilities.put(paramParts[0], value);
				}
			}
		}
	}

    /**
     * Each header must read "Name: value". Every header lands in lastHeaders. Only X- headers not
     * followed by "quaroro" (in any case) are returned, without the prefix: "X-Foo: bar" gives
     * Foo=bar, while X-QuaroroSDK-RecordingSession is left out.
     */
    Map<String,String> getHeadersFrom(final long rData) {
        // Splits on the first colon followed by one or more spaces, so a value may itself contain
        // ": ".
        Pattern splitter = Pattern.compile(": +");
		// The negative lookahead excludes names whose text after "X-" starts with "acision" in any
		// letter case; every other X- name matches, and group 1 is the rest of the name, so
		// "x-Foo: bar" gives Foo=bar.
		Pattern namePattern = Pattern.compile("X-(?!acision)(.*)", Pattern.CASE_INSENSITIVE);
		
        // No headers yields an empty lastHeaders and an empty result.
        String[] headers = SipHandler.getCustomHeaders(rData);
		if (headers == null)
			headers = new String[0];
		// lastHeaders is replaced on every call, so later lookups see only the most recently
		// parsed message.
		lastHeaders = new HashMap<>(headers.length);
		
        Map<String,String> custHeaders = new HashMap<>();
        for(String header : headers) {
            String[] headerParts = splitter.split(header, 2);
			lastHeaders.put(headerParts[0], headerParts[1]);
			Matcher nameMatcher = namePattern.matcher(headerParts[0]);
            if (nameMatcher.matches()) {
                Log.d(TAG, "Added custom header "+ nameMatcher.group(1) + ":" + headerParts[1]);
                custHeaders.put(nameMatcher.group(1), headerParts[1]);
            }
        }

        return custHeaders;
    }
    
	/**
	 * SipHandler fills the configuration's audio and video in and out flags from the native SDP
	 * handle.
	 */
	private WebrtcStreamConfiguration getStreamConfigFromSdp(long sdp) {
		WebrtcStreamConfiguration config = new WebrtcStreamConfiguration();
		SipHandler.sdpStreamConfig(sdp, config);
		return config;
	}

	/* Set up a peer connection from the existing remote SDP.
	 * If recording is available but not yet enabled, SDP processing is deferred.
	 * The {@link SetupInboundPeerResult} callback receives a boolean
	 * which is true on error.
	 */
	void setupInboundPeer(final SetupInboundPeerResult done) {

		// Only inbound sessions have a stored remote offer to set up.
		if (!isInbound) {
			Log.d(TAG, "setupInboundPeer called for outbound call!");
			return;
		}

		// The recording header of the initial INVITE tells whether the caller already put a
		// recording session in place.
		recordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
		// With recording available but not yet set up, the offer is not applied here: done gets
		// false and accept later applies it through maybeReplaceRemoteOffer, which can create the
		// recording session.
		if (recordingSessionId == null && (this.sdkwebrtc.getRecording()).enabled) {
			Log.d(TAG, "Handling remote initial INVITE: Recording avilable and not yet enabled - deferring SDP processing");
			WebsocketHandler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					done.result(false);
				}
			});
			return;
		}

		// The caller named a recording session, so an RPC client is made for the media server
		// address it sent.
		if (recordingSessionId != null) {
			String address = lastHeaders.get(RECORDING_ADDRESS_HEADER_FULL);
			recordingClient = sdkwebrtc.getRecording().createRPCClient(address);
		}

		Log.d(TAG, "Handling remote initial INVITE: Recording unavailable or already enabled - processing remote offer");
		// The stored offer passes through the recording service if this side is recording
		// initiator; otherwise it is applied unchanged.
		maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult() {
			@Override
			public void success(final String sdp) {
				runTask(new Runnable() {
					@Override
					public void run() {
						peerConnection.setRemoteDescription(new SdpObserver() {
							@Override public void onCreateSuccess(SessionDescription sdp) {}
							@Override public void onCreateFailure(String s) {}
							@Override
							public void onSetSuccess() {
								// First half of the two-phase commit; the second call, from
								// onSipConnected, publishes the streams.
								remoteStreamChangesCommit();
								WebsocketHandler.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										done.result(false);
									}
								});
							}

							@Override
							public void onSetFailure(String s) {
								Log.e(TAG, String.format("setupInboundPeer failed: %s", s));
								// true tells the caller that the remote offer could not be
								// applied.
								done.result(true);
							}
						}, new SessionDescription(SessionDescription.Type.OFFER, sdp));
					}
				});
			}

			@Override
			public void error(String error) {
				reportError(error);
			}
		});
	}
	
	/**
	 * Builds the local stream, creates and edits the answer, applies it, and starts the gathering
	 * timer; the 200 OK itself is sent by iceGatheringComplete through sendInviteOrResponse.
	 */
	private void handleAccept() {
		runTask(new Runnable() {
			@Override
			public void run() {
				localStreamInit();
				// Create answer
				peerConnection.createAnswer(new SdpObserver() {
					@Override
					public void onCreateSuccess(final SessionDescription sdp) {
						runTask(new Runnable() {
							@Override
							public void run() {
								SessionDescription tweaked = tweakSDP(sdp, options.getStreamConfiguration());
								peerConnection.setLocalDescription(new SdpObserver() {
									@Override public void onCreateSuccess(SessionDescription sdp) {}
									@Override public void onCreateFailure(String s) {}
									@Override
									public void onSetFailure(String s) {
										Log.e(TAG, String.format("handleAccept setLocalDescription failed: %s", s));
										reportError("Setting local session description failed");
									}
									
									@Override
									public void onSetSuccess() {
										runTask(new Runnable() {
											@Override
											public void run() {
												haveSetLocalSessionDescription = true;
												Log.d(TAG, "Have set local description");
												// The timer is started even if gathering is already
												// complete; it is cancelled when
												// iceGatheringComplete runs, and
												// iceGatheringComplete is what sends the 200 OK.
												startCandidateGatheringTimer();
											}
										});
									}
								}, tweaked);
							}
						});
					}
					
					@Override
					public void onCreateFailure(String s) {
						Log.e(TAG, String.format("handleAccept createAnswer failed: %s", s));
						reportError("Create answer failed");
					}
					
					@Override
					public void onSetSuccess() {}
					
					@Override
					public void onSetFailure(String s) {}
				}, constraints);
			}
		});
	}

	/**
	 * The constraints are rebuilt with the same three entries before the new offer, so the
	 * renegotiated offer again asks for audio and video.
	 */
	private void createRenegotiateOffer() {
		constraints = new MediaConstraints();
		constraints.mandatory.add(
				new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		constraints.mandatory.add(
				new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

		peerConnection.createOffer(new SdpObserver() {
			@Override
			public void onCreateSuccess(final SessionDescription sdp) {
				renegotiateOfferCreatedWithSDP(sdp);
			}
			
			@Override
			public void onCreateFailure(String s) {
				Log.e(TAG, String.format("createRenegotiateOffer failed: %s", s));
				renegotiateLocalFailed("Create local offer for renegotiation failed", false);
			}
			
			@Override
			public void onSetSuccess() {}
			
			@Override
			public void onSetFailure(String s) {}
			
		}, constraints);
	}

	/**
	 * The renegotiated offer is edited with the pending configuration, not the current one.
	 */
	private void renegotiateOfferCreatedWithSDP(final SessionDescription sdp) {
		runTask(new Runnable() {
			@Override
			public void run() {
				SessionDescription tweakedSdp = tweakSDP(sdp, renegotiateConfig);
				peerConnection.setLocalDescription(new SdpObserver() {
					@Override
					public void onSetSuccess() {
						renegotiateLocalSDPSet();
					}
					
					@Override
					public void onSetFailure(String s) {
						Log.e(TAG, String.format("renegotiateOfferCreatedWithSDP failed: %s", s));
						renegotiateLocalFailed("Setting local session description for renegotiation failed", false);
					}
					
					@Override
					public void onCreateSuccess(SessionDescription sdp) {}
					
					@Override
					public void onCreateFailure(String s) {}
				}, tweakedSdp);
			}
		});
	}

	/**
	 * Same send-or-wait rule as localSDPSet; sendInviteOrResponse sees the local state and sends a
	 * re-INVITE.
	 */
	void renegotiateLocalSDPSet() {
		runTask(new Runnable() {
			@Override
			public void run() {
				haveSetLocalSessionDescription = true;
				if (haveAllICECandidates) {
					sendInviteOrResponse();
					return;
				} else {
					startCandidateGatheringTimer();
				}
			}
		});
	}
	
	/**
	 * Only the SDP and custom headers change; the rest of the shared invite details from the
	 * initial call are reused.
	 */
	private void sendReinvite(String sdp) {
		inviteDetails.sdp = sdp;
		inviteDetails.customHeaderCount = 0;
		if (renegotiateCustomHeaders != null)
			inviteDetails.customHeaderCount = renegotiateCustomHeaders.size();
		// Recording headers ride along whenever a session exists, unless this renegotiation turns
		// recording off.
		if (recordingSessionId != null && renegotiateRecording != RenegotiateRecordingState.disabling)
			inviteDetails.customHeaderCount += 2;
		inviteDetails.customHeaders = new SipCustomHeader[inviteDetails.customHeaderCount];
		int chidx = 0;
		if (renegotiateCustomHeaders != null) {
			for (Map.Entry<String,String> custom : renegotiateCustomHeaders.entrySet()) {
				inviteDetails.customHeaders[chidx++] = new SipCustomHeader(
						String.format("X-%s", custom.getKey()), custom.getValue());
			}
		}
		if (recordingSessionId != null && renegotiateRecording != RenegotiateRecordingState.disabling) {
			inviteDetails.customHeaders[chidx++] = new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId);
			inviteDetails.customHeaders[chidx++] = new SipCustomHeader(RECORDING_ADDRESS_HEADER_FULL, recordingClient.getAddress());
		}
		inviteDetails.info = this;
		Log.d(TAG, "Sending reinvite");
		SipHandler.reinvite(invite, inviteDetails);
	}
	
	/**
	 * Runs through WebsocketHandler.runOnUiThread, not the session executor; the rdata it reads is
	 * freed right after it returns.
	 */
	private void rxReinviteWithOffer(final long offer, final long rdata) {
		Log.i(TAG, "Renegotiation requested by remote user");
		// The check and the state change happen under the same lock that doRenegotiate uses, so
		// only one renegotiation can start.
		synchronized(this) {
			// Prevent renegotiation while another renegotiate is in progress
			if (reInviteState != ReInviteState.none) {
				Log.w(TAG, "Reinvite received when a renegotiation is already in progress, rejecting");
				// 491 Request Pending tells the remote that a renegotiation is already under way.
				SipHandler.inviteResponse(invite, 0, SIP_REQUEST_PENDING, null, null);
				return;
			}
			reInviteState = ReInviteState.remote;
		}
		// Set before any early return below, so rejectReinvite and acceptReinvite can act on this
		// offer.
		incomingRenegotiatePending = true;
		remoteSdp = SipHandler.sdpGet(offer);
		renegotiateConfig = getStreamConfigFromSdp(offer);
		// Also refills lastHeaders, which the recording checks and remoteStreamUpdateMetadata
		// below rely on.
		renegotiateCustomHeaders = getHeadersFrom(rdata);
		remoteStreamUpdateMetadata();
		
		// Remote hold and resume are treated separately from generic renegotiation:
		// 1) On remote hold, we auto-accept the re-invite, and mute local media.
		// 2) On remote resume, we auto-accept the re-invite, and unmute local media.
		// 3) In any other situation, if we are on local hold, we automatically reject
		//    the re-invite with a 488 Not Acceptable Here response.
		// 4) If none of the above are true, we notify the application of a re-invite.
		//    The application should accept or reject the re-invite as appropriate.
		
		if (remoteHold) {
			// While on remote hold, any re-INVITE is handled as a possible resume and is never
			// passed to the application.
			removeRemoteHold();
		} else if (!maybeApplyRemoteHold()) {
			// maybeApplyRemoteHold returned false, so this is neither hold nor resume; it is
			// refused with 488 while on local hold.
			if (localHold) {
				Log.w(TAG, "Attempt to renegotiate while on local hold, rejecting");
				renegotiateRemoteRejected(null);
				return;
			}
			// Check recording session state and see if we need to inform the application
			// of a change of state for recording
			String renegotiateRecordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
			// The remote can start recording, keep the same session, or send a different session
			// id, which is refused.
			if (renegotiateRecordingSessionId != null) {
				if (recordingSessionId == null) {
					Log.d(TAG, "Recording inactive, remote wants to start recording");
					recordingSessionId = renegotiateRecordingSessionId;
					renegotiateRecording = RenegotiateRecordingState.enabling;
					// On the remote side, we're told a media server address instead of being
					// told to create a session ourselves.
					String address = lastHeaders.get(RECORDING_ADDRESS_HEADER_FULL);
					recordingClient = sdkwebrtc.getRecording().createRPCClient(address);
				} else if (renegotiateRecordingSessionId.equals(recordingSessionId)) {
					Log.d(TAG, "Recording active, remote wants to continue recording");
				} else {
					Log.w(TAG, "Recording active, remote has sent different session ID!");
					renegotiateRemoteRejected(null);
					return;
				}
			} else if (recordingSessionId != null) {
				// Without the header while recording, stopping is honoured only when the remote
				// advertises fingerprint change; otherwise the recording state is left as is.
				if (remoteCapabilities.containsKey(CAP_CHANGE_FINGERPRINT)) {
					Log.d(TAG, "Recording active, remote wants to stop recording");
					renegotiateRecording = RenegotiateRecordingState.disabling;
				} else {
					Log.d(TAG, "Recording active, remote doesn't support changing recording");
				}
			} else {
				Log.d(TAG, "Recording inactive, remote not changing recording");
			}
		
			// The application must answer with acceptReinvite or rejectReinvite.
			fireOnRenegotiateRequest();
		}
	}
	
	/**
	 * The request object is built here and handed to onRenegotiateRequest through Util.doCallback.
	 */
	protected void fireOnRenegotiateRequest() {
		final WebrtcRenegotiateRequest req = new WebrtcRenegotiateRequestImpl(this);
		Util.doCallback(TAG, new Runnable() {
			@Override
			public void run() {
				callbacks.onRenegotiateRequest(req);
			}
			
		});
	}
	
	/**
	 * The offer is a valid resume only if our outgoing flags match those saved at hold and our
	 * incoming flags match the current ones; then it is accepted and tracks are re-enabled,
	 * otherwise refused with 488.
	 */
	private void removeRemoteHold() {
		WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration();
		if (renegotiateConfig.getVideoOut() == resumeConfig.getVideoOut() &&
			renegotiateConfig.getAudioOut() == resumeConfig.getAudioOut() &&
			renegotiateConfig.getVideoIn() == streamConfiguration.getVideoIn() &&
			renegotiateConfig.getAudioIn() == streamConfiguration.getAudioIn()) {
			acceptReinvite();
			if (localWebrtcStream != null)
				localWebrtcStream.setTrackEnabled(true);
			remoteHold = false;
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onResume();
				}
				
			});
		} else {
			Log.e(TAG, "Receive invalid re-invite when on remote hold");
			renegotiateRemoteRejected(null);
		}
	}
	
	/**
	 * Treated as a hold when the offer turns off both outgoing flags and leaves both incoming
	 * flags as they are; example: current all-true and offer audioOut=false, videoOut=false,
	 * audioIn=true, videoIn=true means hold.
	 */
	private boolean maybeApplyRemoteHold() {
		WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration();
		if (!renegotiateConfig.getVideoOut() && !renegotiateConfig.getAudioOut() &&
		   renegotiateConfig.getVideoIn() == streamConfiguration.getVideoIn() &&
		   renegotiateConfig.getAudioIn() == streamConfiguration.getAudioIn()) {
			// The outgoing flags in use are saved so removeRemoteHold can check the later resume
			// against them.
			resumeConfig.setVideoOut(streamConfiguration.getVideoOut());
			resumeConfig.setAudioOut(streamConfiguration.getAudioOut());
			// Set before acceptReinvite queues its task, so that task skips the peer connection
			// and stream changes.
			remoteHold = true;
			if (localWebrtcStream != null)
				localWebrtcStream.setTrackEnabled(false);
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onHold();
				}
			});
			acceptReinvite();
			return true;
		} 
		return false;
	}
	
	/**
	 * Accepts with the configuration parsed from the offer.
	 */
	public void acceptReinvite() {
		acceptReinvite(renegotiateConfig);
	}
	
	/**
	 * The configuration passed in replaces the parsed one, so the application can accept with
	 * different directions.
	 */
	public void acceptReinvite(final WebrtcStreamConfiguration config) {
		runTask(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Accepting reinvite");
				// Guards against a second accept, or an accept after rejection, for the same
				// offer.
				if (!incomingRenegotiatePending) {
					Log.w(TAG, "Attempt to accept re-invite when not pending");
					return;
				}
				incomingRenegotiatePending = false;
				renegotiateConfig = config;
				
				// On remote hold the existing connection and stream are kept, so nothing needs
				// rolling back if the hold fails.
				if (!remoteHold) {
					renegotiatePeerConnectionPrepare();
					renegotiatePeerConnectionUpdateStreams();
				}

				// The stored offer may be swapped by the recording service before it is applied.
				maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult() {
					@Override
					public void success(final String sdp) {
						runTask(new Runnable() {
							@Override
							public void run() {
								peerConnection.setRemoteDescription(new SdpObserver() {
									@Override public void onCreateSuccess(SessionDescription sdp) {}
									@Override public void onCreateFailure(String s) {}
									@Override
									public void onSetSuccess() {
										remoteStreamChangesCommit();
										renegotiateRemoteSdpSet();
									}
									
									@Override
									public void onSetFailure(String s) {
										Log.e(TAG, String.format("acceptReinvite failed: %s", s));
										renegotiateRemoteRejected(
												"Setting remote session description for renegotiation failed");
									}
								} , new SessionDescription(SessionDescription.Type.OFFER, sdp));
							}
						});
					}

					@Override
					public void error(String error) {
						reportError(error);
					}
				});
			}
		});
	}
	
	/**
	 * Creates the answer to the re-INVITE with the session constraints after the remote offer is
	 * applied.
	 */
	private void renegotiateRemoteSdpSet() {
		runTask(new Runnable() {
			@Override
			public void run() {
				peerConnection.createAnswer(new SdpObserver() {
					@Override
					public void onCreateSuccess(SessionDescription sdp) {
						renegotiateAnswerCreatedWithSdp(sdp);
					}
					
					@Override
					public void onCreateFailure(String s) {
						Log.e(TAG, String.format("renegotiateRemoteSdpSet failed: %s", s));
						renegotiateRemoteRejected("Create answer for renegotiation failed");
					}
					
					@Override
					public void onSetSuccess() {}
					
					@Override
					public void onSetFailure(String s) {}
				}, constraints);
			}
		});
	}
	
	/**
	 * The answer is edited to the pending configuration before becoming the local description.
	 */
	private void renegotiateAnswerCreatedWithSdp(final SessionDescription sdp) {
		runTask(new Runnable() {
			@Override
			public void run() {
				SessionDescription tweakedSdp = tweakSDP(sdp, renegotiateConfig);
				peerConnection.setLocalDescription(new SdpObserver() {
					@Override
					public void onSetSuccess() {
						renegotiateLocalAnswerSDPSet();
					}
					
					@Override
					public void onSetFailure(String s) {
						Log.e(TAG, String.format("renegotiateAnswerCreatedWithSdp failed: %s", s));
						renegotiateRemoteRejected("Setting local session description for remote negotiation failed");
					}
					
					@Override
					public void onCreateSuccess(SessionDescription sdp) {}
					
					@Override
					public void onCreateFailure(String s) {}
				}, tweakedSdp);
			}
		});
	}

	/* At this point the local SDP should be set.
	 * If all candidates have not been gathered yet, wait until they are before sending the 200 OK.
	 */
	private void renegotiateLocalAnswerSDPSet() {
		runTask(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Renegotiate Local answer SDP");
				haveSetLocalSessionDescription = true;
				// Check if we have candidates, if we do send the response
				if (haveAllICECandidates) {
					// When candidates are already complete the 200 OK goes out directly with the
					// local description; otherwise the timer path sends it through
					// sendInviteOrResponse.
					String sdp = peerConnection.getLocalDescription().description;
					SipHandler.inviteResponse(invite, 0, SIP_OK, sdp, null);
				} else {
					startCandidateGatheringTimer();
				}
			}
			
		});
	}

	/**
	 * Does nothing unless a remote re-INVITE is waiting for an answer.
	 */
	public void rejectReinvite() {
		Log.i(TAG, "Rejecting reinvite");
		if (!incomingRenegotiatePending) {
			Log.w(TAG, "Attempt to reject re-invite when not pending");
			return;
		}
		renegotiateRemoteRejected(null);
	}
	
	/**
	 * Runs when the SIP layer reports the remote re-INVITE finished; the pending configuration and
	 * headers become current, then recording, peer connection and remote stream changes are
	 * committed.
	 */
	private void renegotiateRemoteSucceeded() {
		options.setStreamConfiguration(renegotiateConfig);
		customHeaders = renegotiateCustomHeaders;
		renegotiateRecordingCommit();
		renegotiatePeerConnectionCommit();
		remoteStreamChangesCommit();
	}
	
	/**
	 * Answers 488 on a plain refusal or 501 when an error message is given, rolls back recording,
	 * peer connection and remote stream changes, then ends the renegotiation.
	 */
	private void renegotiateRemoteRejected(final String error) {
		Log.i(TAG, "Renegotiation rejected");
		runTask(new Runnable() {
			@Override
			public void run() {
				incomingRenegotiatePending = false;
				int sip_response = SIP_NOT_ACCEPTABLE;
				if (error != null) {
					reportError(error);
					sip_response = SIP_SERVER_ERROR;
				}
				SipHandler.inviteResponse(invite, 0, sip_response, null, null);
				renegotiateRecordingRollback();
				renegotiatePeerConnectionRollback();
				remoteStreamChangesRollback();
				renegotiateComplete();
			}
		});
	}
	
	/**
	 * Runs after the remote answered our re-INVITE with 200: pending options become current,
	 * changes are committed, the application is told of success, and remote streams are committed.
	 */
	private void renegotiateLocalOK() {
		runTask(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Renegotiation OK");
				customHeaders = renegotiateCustomHeaders;
				options.setStreamConfiguration(renegotiateConfig);
				renegotiateRecordingCommit();
				renegotiatePeerConnectionCommit();

				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onRenegotiateResponse(true);
					}
				});
				
				remoteStreamChangesCommit();
			}
		});
	}
	
	/**
	 * glare is true when the remote answered 491, which raises onRenegotiationGlare instead of
	 * onRenegotiateResponse(false).
	 */
	private void renegotiateLocalFailed(final String error, final boolean glare) {
		runTask(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "Renegotiation failed");
				if (error != null) {
				    reportError(error);
				}
				renegotiateRecordingRollback();
				renegotiatePeerConnectionRollback();
				remoteStreamChangesRollback();
				if (glare) {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onRenegotiationGlare();
						}
					});
				} else {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onRenegotiateResponse(false);
						}
					});
				}
				renegotiateComplete();
			}
		});
	}
	
	/**
	 * Clears the pending headers and configuration and frees the renegotiation state, so the next
	 * local or remote renegotiation may start.
	 */
	private void renegotiateComplete() {
		Log.i(TAG, "Renegotiation complete");
		renegotiateCustomHeaders = null;
		renegotiateConfig = null;
		reInviteState = ReInviteState.none;
		Util.doCallback(TAG, new Runnable() {
			@Override
			public void run() {
				callbacks.onRenegotiateComplete();
			}
		});
	}
	
	/**
	 * Creates the local stream from the current configuration, attaches its metadata if the remote
	 * sent any, creates data channels when the options ask, and attaches the local view if one is
	 * set.
	 */
	private void localStreamInit() {
		localWebrtcStream = new WebrtcStreamImpl(this, peerConnection,
				localMediaStreamCreate(options.getStreamConfiguration()));
		localWebrtcStream.setAddresses(sdkwebrtc.getPrimaryAddress(), sdkwebrtc.getDeviceAddress());
		// Metadata is looked up by the stream's random label, so it matches only if the remote's
		// header names that label.
		JSONObject metadata = remoteMediaStreamsMetadata.get(localWebrtcStream.getMediaStream().label());
		if (metadata != null)
			localWebrtcStream.setMetadata(metadata, false);
		Log.d(TAG, String.format("Created local stream %h", localWebrtcStream));
		// When asked for a data channel with none added, id 0 is created; ids added earlier
		// through dataChannelAdd get fresh channels on this connection.
		if (this.options.getDataChannel()) {
			if (dataChannels.isEmpty()) {
				DataChannelInfo info = new DataChannelInfo();
				dataChannels.put(DEFAULT_DATACHANNEL, info);
			}
			for (Integer id : dataChannels.keySet()) {
				DataChannelInfo d = dataChannels.get(id);
				d.channel = createDataChannel(id);
			}
		}

		if (localView != null) {
			Log.d(TAG, String.format("Auto-attaching local view %h to local stream %h", localView, localWebrtcStream));
			localView.setVideoScaling(localVideoScaling);
			localWebrtcStream.attachVideoToView(localView);
		}
	}
	
	/**
	 * The published map is not touched, so the application keeps seeing the streams it already
	 * had.
	 */
	private void remoteStreamChangesRollback() {
		//Clear and unprepare the added and removed streams when a renegotiation fails
		Log.d(TAG, "Remote streams: rolling back updates");
		addedRemoteWebrtcStreams.clear();
		removedRemoteWebrtcStreams.clear();
		remoteWebrtcStreamsCanCommit = false;
	}
	
	/**
	 * Needs two calls per negotiation: the first only opens the gate, the second publishes added
	 * and removed streams, refreshes metadata, and reports onConnected or ends the renegotiation.
	 */
	protected void remoteStreamChangesCommit() {
		if (!remoteWebrtcStreamsCanCommit) {
			Log.d(TAG, "Remote streams: not ready to commit");
			remoteWebrtcStreamsCanCommit = true;
			return;
		}
		Log.d(TAG, "Remote streams: committing updates");
		Log.d(TAG, "There are " + remoteWebrtcStreams.size() + " streams");
		
		// Update local stream metadata in case it changed
		JSONObject metadata = remoteMediaStreamsMetadata.get(localWebrtcStream.getMediaStream().label());
		if (metadata != null)
			localWebrtcStream.setMetadata(metadata, false);
		
		// Mark streams in the old PeerConnection for removal
		for (WebrtcStreamImpl remoteStream : remoteWebrtcStreams.values()) {
			// Streams tied to a peer connection other than the current one came from a replaced
			// connection and are removed.
			if (remoteStream.getPeerConnection() != peerConnection) {
				Log.v(TAG, String.format("Remote streams: Marking for removal old stream %h", remoteStream));
				removedRemoteWebrtcStreams.add(remoteStream);
			}
		}
		
		Log.d(TAG, "  " + removedRemoteWebrtcStreams.size() + " streams to remove");
		Log.d(TAG, "  " + addedRemoteWebrtcStreams.size() + " streams to add");
		
		// Update metadata for retained streams if needed (not for new streams)
		for (WebrtcStreamImpl remoteWebrtcStream : remoteWebrtcStreams.values()) {
			// Streams marked for removal do not get metadata updates.
			if (removedRemoteWebrtcStreams.contains(remoteWebrtcStream))
				continue;
			metadata = remoteMediaStreamsMetadata.get(remoteWebrtcStream.getMediaStream().label());
			if (metadata != null)
				remoteWebrtcStream.setMetadata(metadata, true);
		}
		
		// Tell application about new remote streams
		for (final WebrtcStreamImpl newStream : addedRemoteWebrtcStreams) {
			Log.v(TAG, String.format("Remote streams: processing added remote stream %h", newStream));
			// New streams without metadata get the remote address and Contact URI instead.
			metadata = remoteMediaStreamsMetadata.get(newStream.getMediaStream().label());
			if (metadata != null)
				newStream.setMetadata(metadata, true);
			else
				newStream.setAddresses(address, remoteContactURI);
                
			// Added streams become part of the published map before the application hears of them.
			remoteWebrtcStreams.put(newStream.getMediaStream(), newStream);
			
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onAddStream(newStream);
				}
				
			});
		}
		addedRemoteWebrtcStreams.clear();
		
		// Tell application about removed remote streams
		for (final WebrtcStreamImpl oldStream : removedRemoteWebrtcStreams) {
			Log.v(TAG, String.format("Remote streams: processing removed remote stream %h", oldStream));
			// Removal is by the MediaStream key, matched by reference.
			remoteWebrtcStreams.remove(oldStream.getMediaStream());
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onRemoveStream(oldStream);
				}
				
			});
		}
		removedRemoteWebrtcStreams.clear();
		Log.d(TAG, "After commit there are " + remoteWebrtcStreams.size() + " streams");
		
		// With no renegotiation in progress this is the initial connection; otherwise the
		// renegotiation is ended here.
		if (reInviteState == ReInviteState.none) {
			// Initial offer, notify application we're connected
			connected = true;
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onConnected();
				}
			});
		} else {
			// Re-invite, notify application we're finished
			renegotiateComplete();
		}
		
		// Closes the gate so the next negotiation again needs two calls.
		remoteWebrtcStreamsCanCommit = false;
	}

	/**
	 * Example: a header {"abc":{"k":"v"}} maps label abc to {"k":"v"}; on a JSON error the entries
	 * parsed before it are kept.
	 */
	private void remoteStreamUpdateMetadata() {
		Map<String,JSONObject> newMap = new HashMap<>();
		String strMetadata = lastHeaders.get(MEDIA_STREAM_HEADER_FULL);
		if (strMetadata != null && !strMetadata.isEmpty()) {
			try {
				JSONObject jsonMetadata = new JSONObject(strMetadata);
				for (Iterator<String> it = jsonMetadata.keys(); it.hasNext();) {
					String mediaStreamId = it.next();
					newMap.put(mediaStreamId, jsonMetadata.getJSONObject(mediaStreamId));
				}
			} catch (JSONException e) {
				Log.w(TAG, String.format("Error decoding %s header", MEDIA_STREAM_HEADER_FULL), e);
			}
		}
			// The map is replaced even when the header is absent, clearing old metadata.
			remoteMediaStreamsMetadata = newMap;
	}
	
	/**
	 * Runs on the session executor; an unknown id gets a new entry, and a channel is created only
	 * when that id has none yet, so calling again for a live channel only swaps the callbacks.
	 */
	public void dataChannelAdd(final int id, final DataChannelCallbacks callbacks) {
		runTask(new Runnable() {
			@Override
			public void run() {
				if (!dataChannels.containsKey(id)) {
					DataChannelInfo d = new DataChannelInfo();
					dataChannels.put(id, d);
				}
				DataChannelInfo d = dataChannels.get(id);
				if (d.channel == null) {
					Log.d(TAG, String.format("Opening data channel %d", id));
					d.channel = createDataChannel(id);
				} else {
					Log.d(TAG, String.format("Setting delegate for data channel %d", id));
				}
				d.callbacks = callbacks;
			}
		});
	}
		
	/**
	 * Runs on the calling thread, not the executor.
	 */
	public void dataChannelRemove(int id) {
		if (dataChannels.containsKey(id)) {
			Log.d(TAG, String.format("Removing data channel %d", id));
			DataChannelInfo d = dataChannels.get(id);
			d.channel.close();
			d.channel.dispose();
			dataChannels.remove(id);
		} else {
			Log.w(TAG, String.format("Not removing unknown data channel %d", id));
		}
	}
	
	public boolean dataChannelSend(int id, ByteBuffer message) {
		return dataChannelSend(id, message, true);
	}
	
	public boolean dataChannelSend(int id, String message) {
		boolean result = false;
		// Strings are sent as UTF-8 bytes marked as text; a string that cannot be encoded returns
		// false without sending.
		CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
		ByteBuffer data;
		try {
			data = encoder.encode(CharBuffer.wrap(message));
		} catch (CharacterCodingException e) {
			Log.w(TAG, "Failed to encode string message for DataChannel", e);
			return result;
		}
		result = dataChannelSend(id, data, false);
		return result;
	}
	
	/**
	 * Returns false during any renegotiation, for an unknown id, or when the id has no live
	 * channel; otherwise returns what DataChannel.send returns.
	 */
	private boolean dataChannelSend(int id, ByteBuffer data, boolean isBinary) {
		boolean result;
		if (reInviteState != ReInviteState.none) {
			Log.i(TAG, "Not sending DataChannel message, renegotiation in progress");
			result = false;
		} else if (!dataChannels.containsKey(id)) {
			Log.w(TAG, String.format("Not connected to data channel %d, cannot send", id));
			result = false;
		} else {
			DataChannelInfo d = dataChannels.get(id);
			if (d.channel == null) {
				Log.w(TAG, String.format("Not connected to data channel %d, cannot send", id));
				result = false;
			} else {
				result = d.channel.send(new DataChannel.Buffer(data, isBinary));
				Log.d(TAG, String.format("Request to send DataChannel message returned %b", result));
			}
		}
		return result;
	}
	
    /**
     * Only updates credentials when a dialog exists.
     */
    public void updateCredentials(final String username, final String password) {
        if (this.invite != 0) {
            SipHandler.updateInviteRegistrationCredentials(this.invite, username, password);
        }
    }
    

    /** Close this Session.
     * <p>
     * This method causes the Session to cleanly end, releasing any associated resources.
     * @param status {@code int} the status code to be sent to the other end of the Session
     */
    @Override
	public void close(final int status) {
		// With a dialog, ending it makes the SIP layer report the disconnect, and
		// onSipDisconnected does the teardown and onClose; without one, teardown and onClose
		// happen here.
		runTask(new Runnable() {
			@Override
			public void run() {
				if (!disconnect) {
					if (invite != 0) {
						Log.d(TAG, "inviteEnd in close");
						SipHandler.inviteEnd(invite, status, null);
					} else {
						closePeerConnection();
						Util.doCallback(TAG, new Runnable() {
							@Override
							public void run() {
								callbacks.onClose(status);
							}
						});
						sdkwebrtc.notifySessionEnded(WebrtcSessionImpl.this);
					}
					if (stats != null) {
						stats.stop();
						stats = null;
					}

					// Not forced, so the recording session is stopped only if this side created
					// it.
					recordingStop(false);
					disconnect = true;
				}
			}
			
		});
	}
    
	/** Accept an inbound call with the provided WebRTC options.
	 * @param opts {@link WebrtcOptions} WebRTC options to use for this call
	 */
	@Override
	public void accept(WebrtcOptions opts) {
		// The options are cloned so the caller's later changes do not leak in.
		this.options = opts.clone();
		accept();
	}
	
	/** Accept an inbound call with the provided WebRTC stream configuration.
	 * @param config {@link WebrtcStreamConfiguration} WebRTC stream configuration to use for this call
	 */
	@Override
	public void accept(WebrtcStreamConfiguration config) {
		// Only the stream configuration changes; the other options set at construction stay.
		this.options.setStreamConfiguration(config.clone());
		accept();
	}
		
	/** Accept an inbound call.
	 */
	@Override
	public void accept() {
		// Runs on the executor; accepted is set before the asynchronous steps, so a second accept
		// or a reject does nothing even if the answer later fails.
		runTask(new Runnable() {
			@Override
			public void run() {
				if (!disconnect) {
					if (!isInbound) {
						Log.d(TAG, "Attempt to accept outbound call");
						return;
					} else if (accepted) {
						Log.d(TAG, "Session already accepted");
						return;
					}
					accepted = true;
					// The remote offer is still unapplied when setupInboundPeer deferred it for
					// recording; it is applied here first, then the answer is made.
					if (peerConnection.getRemoteDescription() == null) {
						maybeReplaceRemoteOffer(remoteSdp, new MaybeReplaceResult() {
							@Override
							public void success(final String sdp) {
								runTask(new Runnable() {
									@Override
									public void run() {
										peerConnection.setRemoteDescription(new SdpObserver() {
											@Override
											public void onSetSuccess() {
												remoteStreamChangesCommit();
												handleAccept();
											}
											
											@Override
											public void onSetFailure(String s) {
												reportError(s);
											}

											@Override
											public void onCreateSuccess(SessionDescription sdp) {}
											
											@Override
											public void onCreateFailure(String s) {}
										},  new SessionDescription(SessionDescription.Type.OFFER, sdp));
									}
								});
							}

							@Override
							public void error(String error) {
								reportError(error);
							}
						});
					} else {
						handleAccept();
					}
				}
			}
			
		});
	}

    /** Reject an inbound call with the supplied status code.
     * @param status {@code int} a status code to reject the inbound call with; codes below 400 are replaced by 486 (Busy)
     */
	@Override
	public void reject(final int status) {
		// Runs on the calling thread; does nothing once closing began, for outbound calls, or
		// after accept.
		if (!disconnect) {
			if (!isInbound) {
				Log.d(TAG, "Attempt to reject outbound call");
				return;
			} else if (accepted) {
				Log.d(TAG, "Session already accepted");
				return;
			} else {
				// Example: reject(200) sends 486 Busy Here, reject(603) sends 603.
				int responseCode = status < 400 ? SIP_BUSY_HERE : status;
				SipHandler.inviteResponse(invite, 0, responseCode, null, null);
			}
		}
	}
	
	/** Reject an inbound call with the default status code (486 - Busy)
	 */
	@Override
	public void reject() {
		reject(SIP_BUSY_HERE);
	}

	@Override
	public void redirect(String dest) {
		if (!disconnect) {
                // With no destination the call is sent back to the caller's own address; example:
                // user@domain becomes "sip:user@domain;transport=ws" after Util.fixDestination.
                String dest_uri = String.format("sip:%s;transport=ws",
                        Util.fixDestination(dest != null ? dest : address, sdkwebrtc.getDefaultDomain()));
                
                Log.d(TAG, String.format("Redirecting incoming call to %s", dest_uri));

                // The target goes out as the Contact header of a 302 response.
                SipCustomHeader[] headers = {new SipCustomHeader("Contact", dest_uri)};
                SipHandler.inviteResponse(invite, 0, SIP_TEMPORARY_REDIRECT, null, headers);
		}
	}

    /** Renegotiate an existing call, changing the stream configuration and custom headers.
     * @param config {@link WebrtcStreamConfiguration} that describes which streams should be negotiated on this renegotiation
     * @param customHeaders {@link Map} containing custom headers to send with this renegotiation
     * @return {@code Boolean} based on success of initiation
     * @exception IllegalArgumentException Thrown if more than {@value #MAX_USER_CUSTOM_HEADERS} headers are passed in
     */
	@Override
	public boolean renegotiate(WebrtcStreamConfiguration config, Map<String,String> customHeaders) {
		// A clone of the current options is edited, so nothing changes unless the renegotiation
		// commits.
		WebrtcOptions options = this.options.clone();
		options.setStreamConfiguration(config);
		options.setCustomHeaders(customHeaders);
		return renegotiate(options);
	}
	
	/** Renegotiate an existing call, changing the WebRTC options.
	 * @param opt {@link WebrtcOptions} WebRTC options to use for this renegotiation
	 * @return {@code boolean} describing if renegotiation was initiated
     * @exception IllegalArgumentException Thrown if more than {@value #MAX_USER_CUSTOM_HEADERS} headers are passed in
	 */
	@Override
	public boolean renegotiate(WebrtcOptions opt) {
		// Refuses while either side holds, returning false; otherwise the header limit is checked
		// and the work runs on the executor.
		boolean ok = false;
		if (remoteHold || localHold) {
			Log.d(TAG, "Attempt to renegotiate while on hold");
		} else {
			if (opt.getCustomHeaders() != null && opt.getCustomHeaders().size() > MAX_USER_CUSTOM_HEADERS)
				throw new IllegalArgumentException("Too many custom headers");
			ok = doRenegotiate(opt);
		}
		return ok;
	}
	
	private boolean doRenegotiate(final WebrtcOptions opts) {
		// Blocks the caller until the task returns; it returns false if the session is closing,
		// another renegotiation is active, or a requested recording change is not supported by the
		// remote.
		return runTaskSync(false, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (disconnect) {
					return false;
				}
				Log.i(TAG, "Renegotiation requested by local user");
				// Same lock as rxReinviteWithOffer, so local and remote renegotiations cannot
				// overlap.
				synchronized(WebrtcSessionImpl.this) {
					// Prevent renegotiation while another renegotiate is in progress
					if (reInviteState != ReInviteState.none) {
						Log.w(TAG, "Renegotiation already in process, rejecting");
						return false;
					}
					reInviteState = ReInviteState.local;
				}
				// A camera change is applied at once and is not undone if the renegotiation fails.
				boolean renegotiateRearCamera = opts.getUseRearCamera();
				if (renegotiateRearCamera != getUseRearCamera()) {
					Log.d(TAG, "Renegotiation changing to " + 
							(renegotiateRearCamera ? "rear" : "front") + " camera");
					setUseRearCamera(renegotiateRearCamera);
				}
				// Example: no recording session and opts.getRecord() true gives enabling; an
				// active session with getRecord() false gives disabling; anything else gives none.
				renegotiateRecording = RenegotiateRecordingState.none;
				if (recordingSessionId == null && opts.getRecord())
					renegotiateRecording = RenegotiateRecordingState.enabling;
				else if (recordingSessionId != null && !opts.getRecord())
					renegotiateRecording = RenegotiateRecordingState.disabling;
				// Changing recording needs a new DTLS fingerprint, so without the remote
				// capability the request is refused and the state freed.
				if (renegotiateRecording != RenegotiateRecordingState.none && 
						!checkRemoteFeature(Feature.TOGGLE_RECORDING)) {
					Log.w(TAG, "Fingerprint change not supported, rejecting recording change");
					reInviteState = ReInviteState.none;
					return false;
				}
				// Null configuration or headers in the options mean keep the current ones.
				renegotiateConfig = opts.getStreamConfiguration() == null ? 
						options.getStreamConfiguration() : 
						opts.getStreamConfiguration();
                renegotiateCustomHeaders = opts.getCustomHeaders() == null ? 
						customHeaders : 
						opts.getCustomHeaders();
				// Reset so the new local description must be set before the re-INVITE can be sent.
				haveSetLocalSessionDescription = false;
				// hold sets localHold before calling here and resume clears it after, so both keep
				// the current peer connection and stream.
				if (!localHold) {
					renegotiatePeerConnectionPrepare();
					renegotiatePeerConnectionUpdateStreams();
				}
				createRenegotiateOffer();
				return true;
			}
			
		});
	}
	
	/**
	 * Failures to submit, such as after closePeerConnection shut the executor down, are logged and
	 * the task is dropped.
	 */
	private void runTask(Runnable task) {
		try {
			this.sessionThread.submit(task);
		} catch (CancellationException | RejectedExecutionException e) {
			Log.w(TAG_THREAD, "Task could not be submitted", e);
		}
	}
	
	/**
	 * Waits for the task's result; returns def when the task could not be submitted or the wait
	 * was interrupted. Called from a task already on the session thread it would wait on itself.
	 */
	private <V> V runTaskSync(V def, Callable<V> task) {
		V result = def;
		try {
			result = this.sessionThread.submit(task).get();
		} catch (ExecutionException e) {
			// Unchecked exceptions and errors from the task are rethrown to the caller as they
			// are; checked ones are wrapped.
			Throwable e2 = e.getCause();
			if (e2 instanceof RuntimeException)
				throw (RuntimeException) e2;
			else if (e2 instanceof Error)
				throw (Error) e2;
			else
				throw new RuntimeException("Task threw unexpected checked exception", e2);
		} catch (CancellationException | RejectedExecutionException | InterruptedException e) {
			Log.w(TAG_THREAD, "Task could not be submitted", e);
		}
		return result;
	}

	/** Set the {@link WebrtcVideoView} to use for remote video.
	 * @param view {@link WebrtcVideoView} the view to use for remote video
	 */
	@Override
	public void setRemoteView(WebrtcVideoView view) {
		// The previous view is detached first so it stops showing this session's stream.
		if (remoteView != null)
			remoteView.setStream(null);
	
		remoteView = view;
		
		try {
			// Only the first stream in the map's iteration order is shown; with several remote
			// streams which one that is is not defined.
			WebrtcStreamImpl remoteWebrtcStream = remoteWebrtcStreams.values().iterator().next(); 
			remoteWebrtcStream.detachAllViews();
			if (remoteView != null) {
				Log.d(TAG, String.format("Auto-attaching remote view %h to remote stream %h", remoteView, remoteWebrtcStream));
				remoteView.setVideoScaling(remoteVideoScaling);
				remoteWebrtcStream.attachVideoToView(remoteView);
			}
		} catch (NoSuchElementException e) {
			// No remote streams yet
		}
 	}

	/** Get the {@link WebrtcVideoView} which will be used for the call's remote video.
	 * @return {@link WebrtcVideoView} the view which will be used for remote video
	 */
	@Override
	public WebrtcVideoView getRemoteView() {
		return remoteView;
	}

	/** Set the {@link WebrtcVideoView} to use for local video.
	 * @param view {@link WebrtcVideoView} the view to use for local video
	 */
	@Override
	public void setLocalView(WebrtcVideoView view) {
		// Before localStreamInit there is no local stream; localStreamInit attaches the stored
		// view later.
		if (localView != null)
			localView.setStream(null);
		
		localView = view;
		
		if (localWebrtcStream != null) {
			localWebrtcStream.detachAllViews();
			if (localView != null) {
				Log.d(TAG, String.format("Auto-attaching local view %h to local stream %h", localView, localWebrtcStream));
				localView.setVideoScaling(localVideoScaling);
				localWebrtcStream.attachVideoToView(localView);
			}
		}
	}

	/** Get the {@link WebrtcVideoView} which will be used for the call's local video.
	 * @return {@link WebrtcVideoView} the view which will be used for local video
	 */
	@Override
	public WebrtcVideoView getLocalView() {
		return localView;
	}
	
	/** Transfer the call to the party referenced in the supplied SIP address.
	 * @param address {@link String} representing a SIP URI or Tel URI
	 * @param callbacks {@link WebrtcTransferFeedbackCallbacks} the object to use for callbacks to indicate call transfer result
	 */
	@Override
	public void transferTo(final String address, final WebrtcTransferFeedbackCallbacks callbacks) {
		// Only one transfer at a time; a second attempt fails at once through onTransferFailed and
		// leaves the first in place.
		if (!disconnect) {
			if (transferCallbacks != null) {
				Log.d(TAG, "Concurrent transfer attempted");
				if (callbacks != null) {
					Util.doCallback(TAG,  new Runnable() {
						@Override
						public void run() {
							callbacks.onTransferFailed();
						}
						
					});
				}
			} else {
				// UAC signalling transfer
				transferCallbacks = callbacks;
				// Example: user@domain becomes "sip:user@domain" after Util.fixDestination.
				String dest = String.format("sip:%s", Util.fixDestination(address, sdkwebrtc.getDefaultDomain()));
				if (sdkwebrtc.getContact() != null) {
					inviteDetails.localContact = sdkwebrtc.getContact() + ";" + CAP_CHANGE_FINGERPRINT;
				} else {
					this.inviteDetails.localContact = null;
				}

				SipHandler.initiateCallTransfer(invite, dest, inviteDetails); 
			}
		}
	}
	
	/** Send a hold request to the remote end.
	 * @return {@code boolean} describing if the hold request was initiated
	 */
	@Override
	public boolean hold() {
		// Sends a renegotiation that turns off our incoming audio and video while keeping outgoing
		// flags; returns true when already on hold, false when a renegotiation is in progress.
		boolean held = false;
		if (reInviteState != ReInviteState.none) {
			Log.d(TAG, "Attempt to hold while renegotiation in progress");
		} else if (localHold) {
			Log.d(TAG, "Already on hold");
			held = true;
		} else {
		    WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration();
			WebrtcStreamConfiguration newConfig = new WebrtcStreamConfiguration();
			newConfig.setAudioOut(streamConfiguration.getAudioOut());
			newConfig.setVideoOut(streamConfiguration.getVideoOut());
			newConfig.setAudioIn(false);
			newConfig.setVideoIn(false);
			
			// The incoming flags are saved so resume can restore them.
			resumeConfig.setAudioIn(streamConfiguration.getAudioIn());
			resumeConfig.setVideoIn(streamConfiguration.getVideoIn());
	
			// Set before doRenegotiate so that call keeps the current peer connection and stream.
			localHold = true;

			WebrtcOptions newOptions = options.clone();
			newOptions.setStreamConfiguration(newConfig);
			// Null headers make doRenegotiate keep the current custom headers.
			newOptions.setCustomHeaders(null);
			doRenegotiate(newOptions);
			if (localWebrtcStream != null)
				localWebrtcStream.setTrackEnabled(false);
			held = true;
		}
		return held;
	}

	/** Send a resume request to the remote end.
	 */
	@Override
	public void resume() {
		// Restores the saved incoming flags with the current outgoing ones and sends the
		// renegotiation.
		if (!localHold) {
			Log.d(TAG, "Attempt to resume when not on hold");
		} else {
			if (localWebrtcStream != null)
				localWebrtcStream.setTrackEnabled(true);
			WebrtcStreamConfiguration streamConfiguration = options.getStreamConfiguration();
			WebrtcStreamConfiguration newConfig = new WebrtcStreamConfiguration();
			newConfig.setAudioOut(streamConfiguration.getAudioOut());
			newConfig.setVideoOut(streamConfiguration.getVideoOut());
			newConfig.setAudioIn(resumeConfig.getAudioIn());
			newConfig.setVideoIn(resumeConfig.getVideoIn());

			WebrtcOptions newOptions = options.clone();
			newOptions.setStreamConfiguration(newConfig);
			newOptions.setCustomHeaders(null);
			doRenegotiate(newOptions);
			// Cleared after doRenegotiate, so the resume renegotiation also keeps the current
			// connection and stream.
			localHold = false;
		}
	}

	/** Mute the local audio source of the call.
	 */
	@Override
	public void mute() {
	    // Only the first audio track of the local stream is toggled.
	    this.muted = true;
	    if (this.localWebrtcStream != null && !this.localWebrtcStream.getMediaStream().audioTracks.isEmpty()) {
	        this.localWebrtcStream.getMediaStream().audioTracks.getFirst().setEnabled(false);
	    }
    }
    
	
	/** Unmute the local audio source of the call, if previously muted.
	 */
	@Override
	public void unmute() {
	    this.muted = false;
	    if (this.localWebrtcStream != null && !this.localWebrtcStream.getMediaStream().audioTracks.isEmpty()) {
	        this.localWebrtcStream.getMediaStream().audioTracks.getFirst().setEnabled(true);
	    }
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState stateChanged) {
        Log.d(TAG, String.format("Now in signalling state %s", stateChanged.toString()));
	}
	
	/**
	 * Called by the PeerConnection observer, not through runTask; the stream is only marked here
	 * and shown to the application at the next full commit.
	 */
	@Override
	public void onAddStream(MediaStream remoteStream) {
        if (this.disconnect) {
            Log.d(TAG, "Call has been disconnected by the time incoming stream is added.");
            return;
        } 
        Log.d(TAG, String.format("New remote media stream: %h %s", remoteStream, remoteStream.toString()));

        if (remoteStream.label().startsWith(MSID_INTERNAL_PREFIX)) {
            Log.d(TAG, "Ignoring internal media stream");
            return;
        }

		// The wrapper records the current peer connection, which later lets a commit spot streams
		// of a replaced connection.
		WebrtcStreamImpl remoteWebrtcStream = new WebrtcStreamImpl(this, peerConnection, remoteStream);
		addedRemoteWebrtcStreams.add(remoteWebrtcStream);
        Log.d(TAG, "Marked remote stream for addition");
	}

	@Override
	public void onRemoveStream(MediaStream remoteStream) {
        Log.d(TAG, String.format("Incoming media stream removed: %h %s", remoteStream, remoteStream.toString()));
        // Only published streams can be marked; a stream still waiting in addedRemoteWebrtcStreams
        // is not found here.
        WebrtcStreamImpl remoteWebrtcStream = remoteWebrtcStreams.get(remoteStream);
        if (remoteWebrtcStream != null) {
            removedRemoteWebrtcStreams.add(remoteWebrtcStream);
            Log.d(TAG, String.format("Marked remote stream %h for removal", remoteWebrtcStream));
		}
	}

	/**
	 * Renegotiation is started only through renegotiate, hold and resume, so the PeerConnection's
	 * own hint is not acted on.
	 */
	@Override
	public void onRenegotiationNeeded() {
	}

	@Override
	public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
		// ICE FAILED reports an error, and CONNECTED raises onEstablished; other states are only
		// logged.
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, String.format("Now in ICE connection state %s", newState.toString()));
				if (newState == PeerConnection.IceConnectionState.FAILED) {
					reportError("Failed to establish ICE connection");
				}
				if (newState == PeerConnection.IceConnectionState.CONNECTED) {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onEstablished();
						}
					});
				}
			}
		});
	}
	
	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(TAG, String.format("Now in ICE gathering state %s", newState.toString()));
		// COMPLETE is handled on the executor so it is ordered with the SDP steps; any other state
		// clears the flag at once.
		if (newState == PeerConnection.IceGatheringState.COMPLETE) {
			runTask(new Runnable() {
				@Override
				public void run() {
					iceGatheringComplete();
				}
			});
		} else {
			haveAllICECandidates = false;
		}
	}
	
	/**
	 * Called by the COMPLETE event and by the 10-second timer; peerConnection is null after
	 * teardown, and then nothing is done.
	 */
	private void iceGatheringComplete() {
		if (peerConnection != null) {
			haveAllICECandidates = true;
			Log.d(TAG, "ICE Gathering complete");
			// The first of the two callers sends; the flag makes the second do nothing until the
			// timer is started again.
			if (!candidateGatheringComplete) {
				// If the local description was already set, the invite or response
				// was waiting for candidate gathering and can be sent now
				if (haveSetLocalSessionDescription) {
					sendInviteOrResponse();
				}
				candidateGatheringComplete = true;
			}
			// Cancels the timer when the event arrives first; when the timer itself calls this it
			// cancels an already-run task.
			stopCandidateGatheringTimer();
		}
	}
	
	/**
	 * Sends the local description with the candidates gathered so far, picking the message by the
	 * renegotiation state; each path first offers the SDP to the recording service when needed.
	 */
	private void sendInviteOrResponse() {
		final String origSdp = peerConnection.getLocalDescription().description;
		switch (reInviteState) {
		// Our own renegotiation: the offer goes out as a re-INVITE, and failure rolls the
		// renegotiation back.
		case local:
			// Local reinvite sent with original sdp
			maybeReplaceLocalOffer(origSdp, new MaybeReplaceResult() {
				@Override
				public void success(String sdp) {
					sendReinvite(sdp);
				}
				
				@Override
				public void error(String error) {
					renegotiateLocalFailed(error, false);
				}
			});
			break;
		// Answer to a remote re-INVITE, sent as 200 OK.
		case remote:
			// Replace local answer with new sdp then send reponse
			maybeReplaceLocalAnswer(origSdp, new MaybeReplaceResult() {
				@Override
				public void success(String sdp) {
					SipHandler.inviteResponse(invite, 0, SIP_OK, sdp, null);
				}
				
				@Override
				public void error(String error) {
					reportError(error);
				}
			});
			break;
		case none:
			// Initial offer, or 200 OK answer to an inbound call
			if (isInbound) {
				// The inbound flag makes a second call after the 200 OK send nothing.
				if (!inboundResponseSent) {
					Log.d(TAG, "ICE Gathering complete, send the 200 OK");
					inboundResponseSent = true;

					maybeReplaceLocalAnswer(origSdp, new MaybeReplaceResult() {
						@Override
						public void success(String sdp) {
							SipCustomHeader[] customHeaders;
							// When this side created the recording session, the 200 OK tells the
							// caller which session and address are in use.
							if (recordingInitiator) {
								customHeaders = new SipCustomHeader[] {
									new SipCustomHeader(RECORDING_HEADER_FULL, recordingSessionId),
									new SipCustomHeader(RECORDING_ADDRESS_HEADER_FULL, recordingClient.getAddress())
								};
							} else {
								customHeaders = new SipCustomHeader[0];
							}
							SipHandler.inviteResponse(invite, 0, SIP_OK, sdp, customHeaders);
						}

						@Override
						public void error(String error) {
							reportError(error);
						}
					});
				}
			} else {
				maybeReplaceLocalOffer(origSdp, new MaybeReplaceResult() {
					@Override
					public void success(String sdp) {
						sendInvite(sdp);
					}
					
					@Override
					public void error(String error) {
						reportError(error);
					}
				});
			}
			break;
		}
	}

	@Override
	public void onIceCandidate(IceCandidate iceCandidate) {
        // Candidates are not sent one by one; they reach the peer inside the local description
        // once gathering ends or the timer fires.
        Log.d(TAG, String.format("Got ICE candidate %s", iceCandidate.toString()));
	}

	@Override
	public void onDataChannel(DataChannel dataChannel) {
		// Channels opened by the remote are not tracked; only channels created locally through
		// createDataChannel are used.
		Log.d(TAG, String.format("Received negotiated data channel (label %s) - ignoring", dataChannel.label()));
	}

	/** Notify the session that a SIP connect attempt is taking place.
	 * <p>
	 * This informs the application that session connection is in progress.
	 */
	public void onSipConnecting(long inv) {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onConnecting();
					}
				});
			}
		});
	}

	/** Notify the session that it has received a provisional response message.
	 * <p>
	 * This informs the application that session connection is in progress.
	 */
	public void onSipProvisional(long inv) {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// When this call was placed for a transfer, the transferring party's subscription
				// is told 180.
				if (transfer_uas_ev_sub != 0)
					SipHandler.transferProgress(transfer_uas_ev_sub, SIP_RINGING);

				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onProvisional();
					}
				});
			}
		});
	}

    /** Set up remote streams, and notify application the session is connected.
     */
    public void onSipConnected(final long inv, final long rdata, final String dialogId) {
		// Runs on the executor and does nothing once closing began.
		runTask(new Runnable() {
			@Override
			public void run() {
                if(disconnect) {
                    Log.d(TAG, "Call has been disconnected by the time onSipConnected is run.");
                    return;
                }
                // A zero rdata skips reading the remote headers, so capabilities, metadata and the
                // Contact URI keep their earlier values.
                if (rdata != 0) {
                    getHeadersFrom(rdata);
                    updateRemoteCapabilities(rdata);
                    remoteStreamUpdateMetadata();
                    remoteContactURI = getAddressFromSipHeader(SipHandler.getContactURI(rdata));
                    // A session named by the remote is adopted only when none is set yet, and gets
                    // its own RPC client.
                    if (recordingSessionId == null) {
                    	recordingSessionId = lastHeaders.get(RECORDING_HEADER_FULL);
                    	if (recordingSessionId != null) {
                    	    String address = lastHeaders.get(RECORDING_ADDRESS_HEADER_FULL);
						    recordingClient = sdkwebrtc.getRecording().createRPCClient(address);
                    	}
                    }
                }
                // isRecording reads this flag, so it reflects whether a recording session exists
                // at connect time.
                options.setRecord(recordingSessionId != null);
                sdkwebrtc.registerInviteDialog(dialogId, invite);

                // A call placed for a transfer reports success with 200 to the transferring
                // subscription, which is then forgotten.
                if (transfer_uas_ev_sub != 0) {
                    SipHandler.transferSuccess(transfer_uas_ev_sub, SIP_OK);
                }

                transfer_uas_ev_sub = 0;
				WebrtcSessionImpl.this.onConnected();
			}
		});
    }
    
    /**
     * Second half of the commit for the initial call, plus sending the Call-ID to the recording
     * session if this side created it.
     */
    private void onConnected() {
    	//remote streams should be available at this point so commit
		remoteStreamChangesCommit();
		//update recording session information
		recordingSetMetadata();
    }

    public void onSipDisconnected(long inv, final int cause, final String dialogId) {
        //Let the UAS remove the global ref if transferring and notify the transfer callbacks
        if (transferCallbacks == null) {
            Log.d(TAG, "No transfer delegate, bridge transfer pointer");
            SipHandler.deleteSessionGlobalReference(inv);
        }

        // Example: cause 302 with a stored target redirects; 302 without one, or any non-3xx
        // cause, ends the call.
        final boolean redirectng = (cause >= 300 && cause < 400 && pendingRedirect != null);
        if (!redirectng) {
            // Set on the calling thread before the task is queued, so API calls see the session as
            // closing at once.
            disconnect = true;
        }

        runTask(new Runnable() {
            @Override
            public void run() {
                // The same session and peer connection are reused: destination is swapped and
                // sendInviteOrResponse sends a fresh INVITE with the existing local description.
                if (redirectng) {
                    sdkwebrtc.unregisterInviteDialog(dialogId);
                    Log.d(TAG, String.format("Redirection: sending new invite to %s", pendingRedirect));
                    destination = pendingRedirect;
                    pendingRedirect = null;
                    recordingStop(false);
                    sendInviteOrResponse();
                } else {
                    sdkwebrtc.unregisterInviteDialog(dialogId);
                    disconnected = true;
                    sdkwebrtc.notifySessionEnded(WebrtcSessionImpl.this);
                    if (transfer_uas_ev_sub != 0) {
                        SipHandler.transferFailed(transfer_uas_ev_sub, cause);
                    }
                    transfer_uas_ev_sub = 0;
                    closePeerConnection();
                    if (stats != null) {
                        stats.stop();
                        stats = null;
                    }
                    Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onClose(cause);
                        }
                    });
                    // A 408 ending forces the recording session to stop even when this side did
                    // not create it.
                    if (cause == 408) {
                        recordingStop(true);
                    } else {
                        recordingStop(false);
                    }
                }
            }
        });
    }

    /** Applies the negotiated media after a SIP media update.
     */
	public void onSipMediaUpdate(long inv, boolean success, final long localsdp, final long remotesdp) {
        // Runs after the SIP layer finished a media negotiation; a failure only reports an error.
        if (success) {
        	runTask(new Runnable() {
				@Override
				public void run() {
					// Apply the remote answer for an outbound initial offer or a local re-invite
					if ((!isInbound && reInviteState == ReInviteState.none) ||
							reInviteState == ReInviteState.local) {
						// Our offer got an answer, either for the outbound call or for a local
						// re-INVITE; it may pass through the recording service before being
						// applied.
						String sdp = SipHandler.sdpGet(remotesdp);
						maybeReplaceRemoteAnswer(sdp, new MaybeReplaceResult() {
							@Override
							public void success(String sdp) {
								applyAnswer(sdp);
							}

							@Override
							public void error(String error) {
								reportError(error);
							}
						});
						// Set on this thread without waiting for the answer to be applied.
						options.setStreamConfiguration(getStreamConfigFromSdp(remotesdp));
					}
					// A remote re-INVITE ended successfully, so its pending changes are committed.
					if (reInviteState == ReInviteState.remote) {
						renegotiateRemoteSucceeded();
					}
				}
				
			});
        } else {
            reportError("Failed to negotiate media for connection");
        }
    }
	
	/**
	 * Applying the answer completes one half of the two-phase commit; a failure is only logged.
	 */
	private void applyAnswer(String sdp) {
    	final SessionDescription desc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
    	runTask(new Runnable() {
			@Override
			public void run() {
				peerConnection.setRemoteDescription(new SdpObserver() {
					@Override public void onCreateSuccess(SessionDescription sdp) {}
					@Override public void onCreateFailure(String s) {}
					@Override
					public void onSetFailure(String s) {
						Log.e(TAG, String.format("applyAnswer failed: %s", s));
					}
					
					@Override
					public void onSetSuccess() {
						Log.d(TAG, "Applied answer");
						remoteStreamChangesCommit();
					}
				}, desc);
			}
		});
    }
	
	public void onSipTransferRequest(final long evSub, final String transferTo) {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Discard SIP/SIPS prefix
				String transferTarget = transferTo;
				// Example: "sip:user@domain" and "sips:user@domain" both become user@domain.
				if (transferTarget.startsWith("sip:")) {
					transferTarget = transferTarget.substring(4);
				} else if (transferTarget.startsWith("sips:")) {
					transferTarget = transferTarget.substring(5);
				}

				final WebrtcTransferRequest transferRequest = new WebrtcTransferRequestImpl(
						transferTarget, WebrtcSessionImpl.this, evSub, sdkwebrtc);
				Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
						callbacks.onTransferRequest(transferRequest);

					}
				});
			} 
		});
	}
    
    /** Notify the owner of the {@link #transferTo(String, WebrtcTransferFeedbackCallbacks)} that the transfer request has been accepted.
     * <p>
     * If onAccepted is not overridden, the session is closed.
     */
	public void onSipTransferAccepted() {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (transferCallbacks != null) {
					try {
						// Reflection checks whether the application's class overrides onAccepted;
						// when the declaring class is still the base callbacks class, the session
						// is closed with 200 instead.
						if (!transferCallbacks.getClass().getMethod("onAccepted").getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
							Util.doCallback(TAG, new Runnable() {
								@Override
								public void run() {
									transferCallbacks.onAccepted();

								}
							});
						} else {
							Log.d(TAG, "onAccepted not overridden");
							// transferCallbacks is kept after acceptance, since a later success,
							// failure or unknown result still needs it.
							WebrtcSessionImpl.this.close(SIP_OK);
						}
					} catch (NoSuchMethodException e) {
						Log.d(TAG, "Error finding out if class is re-implemented");
					}
				} 
			}
		});
	}
	
	/** Notify the owner of the {@link #transferTo(String, WebrtcTransferFeedbackCallbacks)} that the transfer request has been rejected.
	 * <p>
     * If onRejected is not overridden, the session is closed.
	 */
	public void onSipTransferRejected() {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (transferCallbacks != null) {
					try {
						// Same override check as onSipTransferAccepted, for onRejected.
						if (!transferCallbacks.getClass().getMethod("onRejected").getDeclaringClass().equals(WebrtcTransferFeedbackCallbacks.class)) {
							Util.doCallback(TAG, new Runnable() {
								@Override
								public void run() {
									transferCallbacks.onRejected();

								}
							});
						} else {
							Log.d(TAG, "onRejected not overridden");
							WebrtcSessionImpl.this.close(SIP_OK);
						}
					} catch (NoSuchMethodException e) {
						Log.d(TAG, "Error finding out if class is re-implemented");
					}
					// Cleared so a new transferTo may start.
					transferCallbacks = null;
				} 
			}
		});
	}
	
	/** Notify the owner of the {@link #transferTo(String, WebrtcTransferFeedbackCallbacks)} that the transfer has failed.
     * <p>
     * The relevant {@link WebrtcTransferFeedbackCallbacks} callback is fired.
	 */
	public void onSipTransferFailed() {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (transferCallbacks != null) {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							transferCallbacks.onTransferFailed();
						}
					});
					// Cleared so a new transferTo may start.
					transferCallbacks = null;
				} 
			}
		});
	}

	/** Notify the owner of the {@link #transferTo(String, WebrtcTransferFeedbackCallbacks)} that the transfer has succeeded.
     * <p>
	 * The relevant {@link WebrtcTransferFeedbackCallbacks} callback is fired.
	 */
	public void onSipTransferSuccess() {
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (transferCallbacks != null) {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							transferCallbacks.onTransferSucceeded();
						}
					});
					transferCallbacks = null;
				}
			}
		});
	}

    public void onSipTransferAttemptEnded() {
		// Free the global reference to the invite as the session is disconnected.
        if (disconnected) {
            // If the call already ended, the invite's global reference is freed here, matching the
            // case onSipDisconnected left to this method.
            SipHandler.deleteSessionGlobalReference(invite);
            Log.d(TAG, "Session disconnected, free pointers");
        }

        WebsocketHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transferCallbacks != null) {
                    Util.doCallback(TAG, new Runnable() {
                        @Override
                        public void run() {
                            transferCallbacks.onTransferResultUnknown();
                        }
                    });
                    transferCallbacks = null;
                }
            }
        });
        
    }

    /**
     * Handle a re-invite received from the remote party.
     */
    public void onSipRxReinvite(final long inv, final long offer, final long rdata) {
    	// 183 is answered on the calling thread before the application hears of the re-INVITE.
    	SipHandler.inviteResponse(inv, rdata, SIP_PROGRESS, null, null);
        WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rxReinviteWithOffer(offer, rdata);
				// rxReinviteWithOffer reads headers from rdata synchronously, so it is freed only
				// afterwards.
				SipHandler.freeRdata(rdata);
			} 
        });
    }

    /**
     * Handle the response to a local renegotiation.
     */
    public void onSipReinviteResult(final long inv, int cause) {

		// Free the global reference to the invite
        SipHandler.deleteSessionGlobalReference(inv);
        // The reference is freed before this check, so it is released even after the call has
        // closed.
        if(disconnect){
            return;
        }

        Log.d(TAG, String.format("Received reinvite response with cause %d", cause));
        // 200 commits, 491 is glare, and any other code counts as a plain failure.
        if (cause == SIP_OK) {
            renegotiateLocalOK();
        } else if (cause == SIP_REQUEST_PENDING){
			Log.d(TAG, "Glare detected by other party");
        	renegotiateLocalFailed(null, true);
		} else {
			renegotiateLocalFailed(null, false);
		}
    }

    public void onSipRedirect(final long inv, final String target) {
    	Log.d(TAG, String.format("Received redirection to %s", target));
    	final String target_addr = getAddressFromSipHeader(target);
        // The target is stored only when following redirects; the application is told either way.
        if (this.options.getFollowRedirects()) {
        	Log.d(TAG, String.format("Pending redirection to %s", target_addr));
            this.pendingRedirect = target_addr;
        }
    	WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, String.format("Notifying application of redirection to %s", target_addr));
		    	Util.doCallback(TAG, new Runnable() {
					@Override
					public void run() {
							callbacks.onRedirect(target_addr);
					}
		    	});
			} 
		});
    	
    }
    
	/**
	 * Logged, then passed to onError; the session is not closed by this.
	 */
	private void reportError(final String error) {
		Log.w(TAG, error); 
		Util.doCallback(TAG, new Runnable() {
			@Override
			public void run() {
				callbacks.onError(error);
			}
		});
	}

	public void videoSizeChanged(final WebrtcStreamImpl stream, final float width, final float height) {
		// Matched by reference against the current local stream; every other stream counts as
		// remote.
		if (stream == localWebrtcStream) {
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onLocalVideoResize(width, height);
				}
			});
		} else {
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onRemoteVideoResize(stream, width, height);
				}
			});
		}
	}

	/** Set the type of video scaling in use for the call's local video.
	 * @param scaling {@link VideoScaling} the type of scaling to use
	 */
	@Override
	public void setLocalVideoScaling(VideoScaling scaling) {
		localVideoScaling = scaling;
		if (localView != null)
			localView.setVideoScaling(localVideoScaling);
	}

	/** Get the type of video scaling in use for the call's local video.
	 * @return {@link VideoScaling} the type of scaling in use
	 */
	@Override
	public VideoScaling getLocalVideoScaling() {
		return localVideoScaling;
	}

	/** Set the type of video scaling in use for the call's remote video.
	 * @param scaling {@link VideoScaling} the type of scaling to use
	 */
	@Override
	public void setRemoteVideoScaling(VideoScaling scaling) {
		remoteVideoScaling = scaling;
		if (remoteView != null)
			remoteView.setVideoScaling(remoteVideoScaling);
	}

	/** Get the type of video scaling in use for the call's remote video. 
	 * @return {@link VideoScaling} the type of scaling in use
	 */
	@Override
	public VideoScaling getRemoteVideoScaling() {
		return remoteVideoScaling;
	}

	@Override
	public WebrtcStreamConfiguration getStreamConfiguration() {
		return options.getStreamConfiguration().clone();
	}

	@Override
	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}

	public void statsUpdated(final Map<String, Map<String, String>> stats, final int quality) {
		// Stats are reported only when non-empty, while the quality value is reported on every
		// update.
		if (!stats.isEmpty()) {
			Util.doCallback(TAG, new Runnable() {
				@Override
				public void run() {
					callbacks.onStatsReady(stats);
				}
			});
		}

		Util.doCallback(TAG, new Runnable() {
			@Override
			public void run() {
				callbacks.onQualityEvent(quality);
			}
		});
	}

	@Override
	public WebrtcOptions getOptions() {
		return options.clone();
	}

	@Override
	public WebrtcStream getLocalWebrtcStream() {
		return this.localWebrtcStream;
	}

	@Override
	public Set<WebrtcStream> getRemoteWebrtcStreams() {
		// A fresh copy wrapped read-only, so later commits do not change what the caller holds.
		return Collections.unmodifiableSet(new HashSet<WebrtcStream>(remoteWebrtcStreams.values()));
	}

	@Override
	public WebrtcSessionCallbacks getCallbacks() {
		return this.callbacks;
	}

	@Override
	public void setCallbacks(WebrtcSessionCallbacks callbacks) {
		// A null argument installs the default callbacks, so callback calls never need null
		// checks.
		if(callbacks != null) {
			this.callbacks = callbacks;
		} else {
			this.callbacks = new WebrtcSessionCallbacks();
		}	
	}

	@Override
	public String getAddress() {
		return getRemoteAddress();
	}

	@Override
	public String getLocalAddress() {
		return localAddress;
	}

	@Override
	public String getRemoteAddress() {
		return address;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean isInbound() {
		return isInbound;
	}

	@Override
	public boolean isAccepted() {
		return accepted;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isRecording() {
	    boolean isRecording = false;
	    if (this.options.getRecord()) {
	    	isRecording = true;
	    }
	    return isRecording;
	}
	
	@Override
	public String getCallId() {
		// Returns null until the call has connected.
		return connected ? SipHandler.getCallId(invite) : null;
	}
	
	@Override
	public boolean checkRemoteFeature(Feature feature) {
		boolean result = false;
		switch (feature) {
		case TOGGLE_RECORDING:
			// Only TOGGLE_RECORDING is known; any other feature returns false.
			result = remoteCapabilities.containsKey(CAP_CHANGE_FINGERPRINT);
			break;
		}
		return result;
	}
	
	@Override
	public boolean localHold() {
		return localHold;
	}

	@Override
	public boolean remoteHold() {
		return remoteHold;
	}

	@Override
	public float getRemoteVideoWidth() {
		WebrtcStreamImpl remoteStream = null;
		// The first stream in iteration order, or 0 when none is published.
		Iterator<WebrtcStreamImpl> iterator = remoteWebrtcStreams.values().iterator();
		if (iterator.hasNext()) {
			remoteStream = iterator.next();
		}
		return remoteStream != null ? remoteStream.getVideoWidth() : 0.0f;
	}

	@Override
	public float getRemoteVideoHeight() {
		WebrtcStreamImpl remoteStream = null;
		Iterator<WebrtcStreamImpl> iterator = remoteWebrtcStreams.values().iterator();
		if (iterator.hasNext()) {
			remoteStream = iterator.next();
		}
		return remoteStream != null ? remoteStream.getVideoHeight() : 0.0f;
	}

	@Override
	public float getLocalVideoWidth() {
		return localWebrtcStream.getVideoWidth();
	}

	@Override
	public float getLocalVideoHeight() {
		return localWebrtcStream.getVideoHeight();
	}
	
	@Override
	public void setUseRearCamera(boolean useRearCamera) {
		// The SDK swaps cameras only when the choice actually changes.
		if (useRearCamera != options.getUseRearCamera()) {
			this.sdkwebrtc.swapCameras();
			options.setUseRearCamera(useRearCamera);
		}
	}
	
	@Override
	public boolean getUseRearCamera() {
		return options.getUseRearCamera();
	}

	/**
	 * Any earlier timer is cancelled and the send guard reset before a fresh 10-second timer is
	 * scheduled on the session executor.
	 */
	private void startCandidateGatheringTimer() {
		stopCandidateGatheringTimer();
		candidateGatheringComplete = false;
		try {
			candidateGatheringTask = sessionThread.schedule(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Candidate gathering timer of 10 seconds has fired");
					// After teardown peerConnection is null, and the timer then does nothing.
					if (peerConnection != null) {
						iceGatheringComplete();
					}
				}
			}, 10, TimeUnit.SECONDS);
		} catch (CancellationException | RejectedExecutionException e) {
			Log.w(TAG, "Task could not be scheduled", e);
		}
	}
	
	private void stopCandidateGatheringTimer() {
		if (candidateGatheringTask != null) {
			// false lets a timer task that is already running finish.
			candidateGatheringTask.cancel(false);
			candidateGatheringTask = null;
		}
	}

	@Override
	public boolean canSendDTMF() {
		boolean canSend = false;

		if (!disconnect) {
			Log.d(TAG, "Call to canSendDTMF");
			if (dtmfSender != null)
				canSend = dtmfSender.canInsertDtmf();
		}

		return canSend;
	}

	@Override
	public boolean sendDTMF(String tones) {
		boolean sent = false;

		if (!disconnect) {
			Log.d(TAG, String.format("Call to sendDTMF: %s", tones));
			// Default tones last 100 ms with 50 ms gaps.
			sent = sendDTMF(tones, 100, 50);
		}

		return sent;
	}

	@Override
	public boolean sendDTMF(String tones, int duration, int gap) {
		Log.d(TAG, String.format("Call to sendDTMF: %s %d %d", tones, duration, gap));
		// Returns false without a DTMF sender, which exists only when the local stream has
		// outgoing audio.
		return dtmfSender != null && dtmfSender.insertDtmf(tones, duration, gap);
	}
	
	@Override
	public void onToneChange(String tones) {
		Log.d(TAG, String.format("Got onToneChange event: %s", tones));

		// An empty tone string means the queued tones have all been played, which raises
		// onDTMFComplete.
		if (tones.length() == 0) {
			WebsocketHandler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Util.doCallback(TAG, new Runnable() {
						@Override
						public void run() {
							callbacks.onDTMFComplete();
						}
					});
				}
			});
		}
	}
	
	private void maybeReplaceLocalAnswer(final String localSdp,
			final MaybeReplaceResult result) {
		// Only when this side created the recording session and recording is not being turned off
		// does the answer go to the recording service; otherwise it is passed on unchanged.
		if (!recordingInitiator || renegotiateRecording == RenegotiateRecordingState.disabling) {
			Log.d(TAG, "Processing local answer: Not recording initator or recording disabled");
			result.success(localSdp);
			return;
		}
		
		Log.d(TAG, String.format("Processing local answer: Updating existing recording session %s", recordingSessionId));
		sdkwebrtc.getRecording().updateSessionEndpoint(recordingClient, recordingSessionId,
				sdkwebrtc.getPrimaryAddress(), false, localSdp,
				new Recording.UpdateEndpointCallback() {
					public void onSuccess(String sdp) {
						Log.d(TAG, String.format("Processing local answer: Updated existing recording session %s", recordingSessionId));
						result.success(sdp);
					}

					public void onError(String error) {
						result.error(String.format("Updating recording session failed (%s)", error));
					}
				});
	}
	
	private void maybeReplaceLocalOffer(final String localSdp,
			final MaybeReplaceResult result) {
		// A session is created when none exists, the service is enabled, and recording is asked
		// for by the options or the current renegotiation; this side then becomes recording
		// initiator and the returned SDP replaces ours.
		if (recordingSessionId == null && sdkwebrtc.getRecording().enabled &&
				(options.getRecord() || renegotiateRecording == RenegotiateRecordingState.enabling)) {
			Log.d(TAG, "Processing local offer: Creating new recording session");
			recordingInitiator = true;
			sdkwebrtc.getRecording().createRecordingSession(sdkwebrtc.getDeviceAddress(),
					address, true, true, localSdp, null, RECORDING_SESSION_TIMER_EXPIRY,
					new Recording.CreateSessionCallback() {
						public void onSuccess(RpcClient client, String sessionId, String sdp) {
							Log.d(TAG, String.format("Processing local offer: Created recording session %s", sessionId));
							recordingSessionId = sessionId;
							recordingClient = client;
							result.success(sdp);
						}

						public void onError(String error) {
							result.error(String.format("Creating recording session failed (%s)", error));
						}
					});
		} else if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling) {
			// An existing session created by this side gets the new offer, and the SDP it returns
			// is sent instead.
			Log.d(TAG, String.format("Processing local offer: Updating existing recording session %s", recordingSessionId));
			sdkwebrtc.getRecording().updateSessionEndpoint(recordingClient, recordingSessionId,
					sdkwebrtc.getPrimaryAddress(), true, localSdp,
					new Recording.UpdateEndpointCallback() {
						public void onSuccess(String sdp) {
							Log.d(TAG, String.format("Processing local offer: Updated existing recording session %s", recordingSessionId));
							result.success(sdp);
						}

						public void onError(String error) {
							result.error(String.format("Updating recording session failed (%s)", error));
						}
					});
		} else {
			Log.d(TAG, "Processing local offer: Not recording initator or recording disabled");
			result.success(localSdp);
		}
	}
	
	/**
	 * Same rule as maybeReplaceLocalAnswer, for the answer received from the remote.
	 */
	private void maybeReplaceRemoteAnswer(final String remoteSdp,
			final MaybeReplaceResult result) {
		if (!recordingInitiator || renegotiateRecording == RenegotiateRecordingState.disabling) {
			Log.d(TAG, "Processing remote answer: Not recording initiator or recording disabled");
			result.success(remoteSdp);
			return;
		}
		
		Log.d(TAG, String.format("Processing remote answer: Updating existing recording session %s", recordingSessionId));
		sdkwebrtc.getRecording().updateSessionEndpoint(recordingClient, recordingSessionId,
				address, false, remoteSdp, new Recording.UpdateEndpointCallback() {
					public void onSuccess(String sdp) {
						Log.d(TAG, String.format("Processing remote answer: Updated existing recording session %s", recordingSessionId));
						result.success(sdp);
					}

					public void onError(String error) {
						result.error(String.format("Updating recording session failed (%s)", error));
					}
				});
	}

	/**
	 * Same three cases as maybeReplaceLocalOffer, for an offer received from the remote.
	 */
	private void maybeReplaceRemoteOffer(final String remoteSdp,
			final MaybeReplaceResult result) {
		if (recordingSessionId == null && sdkwebrtc.getRecording().enabled &&
				(options.getRecord() || renegotiateRecording == RenegotiateRecordingState.enabling)) {
			Log.d(TAG, "Processing remote offer: Creating new recording session");
			recordingInitiator = true;
			sdkwebrtc.getRecording().createRecordingSession(sdkwebrtc.getPrimaryAddress(),
					address, false, true, remoteSdp, null, RECORDING_SESSION_TIMER_EXPIRY,
					new Recording.CreateSessionCallback() {
						public void onSuccess(RpcClient client, String sessionId, String sdp) {
							Log.d(TAG, String.format("Processing remote offer: Created recording session %s", sessionId));
							recordingSessionId = sessionId;
							recordingClient = client;
							result.success(sdp);
						}

						public void onError(String error) {
							result.error(String.format("Creating recording session failed (%s)", error));
						}
					});
		} else if (recordingInitiator && renegotiateRecording != RenegotiateRecordingState.disabling) {
			Log.d(TAG, String.format("Processing remote offer: Updating existing recording session %s", recordingSessionId));
			sdkwebrtc.getRecording().updateSessionEndpoint(recordingClient, recordingSessionId,
					address, true, remoteSdp, new Recording.UpdateEndpointCallback() {
						public void onSuccess(String sdp) {
							Log.d(TAG, String.format("Processing remote offer: Updated existing recording session %s", recordingSessionId));
							result.success(sdp);
						}

						public void onError(String error) {
							result.error(String.format("Updating recording session failed (%s)", error));
						}
					});
		} else {
			Log.d(TAG, "Processing remote offer: Not recording initiator or recording disabled");
			result.success(remoteSdp);
		}
	}
	
	/**
	 * Does nothing unless this side created the recording session; a failure is reported through
	 * onError.
	 */
	private void recordingSetMetadata() {
		if (recordingInitiator) {
			String callId = SipHandler.getCallId(invite);
			Log.d(TAG, String.format("Updating call-id %s for recording session %s", callId, recordingSessionId));
			sdkwebrtc.getRecording().updateSessionMetadata(recordingClient, recordingSessionId,
					callId, new Recording.UpdateMetadataCallback() {
						public void onSuccess() {
							Log.d(TAG, "Updated recording metadata");
						}

						public void onError(String error) {
							reportError(String.format("Error updating recording metadata (%s)", error));
						}
					});
		}
	}
	
	/**
	 * The service is asked to stop only when a session exists and this side created it or force is
	 * set; the local fields are cleared in every case.
	 */
	private void recordingStop(boolean force) {
		if (recordingSessionId != null && (recordingInitiator || force)) {
			Log.d(TAG, String.format("Closing recording session %s (initiator %b force %b)",
					recordingSessionId, recordingInitiator, force));
			final String oldRecordingSessionId = recordingSessionId;
			sdkwebrtc.getRecording().stopSession(recordingClient, oldRecordingSessionId,
					new Recording.StopSessionCallback() {
						public void onSuccess() {
							Log.d(TAG, String.format("Stopped recording session %s", oldRecordingSessionId));
						}

						public void onError(String error) {
							Log.e(TAG, String.format("Could not stop recording session %s (%s)",
									oldRecordingSessionId, error));
						}
					});
		}
		recordingInitiator = false;
		recordingSessionId = null;
	}
	
	/**
	 * disabling stops the session and clears the record option; enabling sends the Call-ID and
	 * sets the record option; none changes nothing.
	 */
	private void renegotiateRecordingCommit() {
		Log.d(TAG, String.format("Committing change to recording session (change was %s)",
				renegotiateRecording));
		switch (renegotiateRecording) {
		case disabling:
			recordingStop(false);
			options.setRecord(false);
			break;
		case enabling:
			recordingSetMetadata();
			options.setRecord(true);
			break;
		default:
		}
		renegotiateRecording = RenegotiateRecordingState.none;
		Log.d(TAG, "Committed change to recording session");
	}
	
	/**
	 * Only enabling is undone, by stopping the session; a rolled-back disabling keeps the session
	 * running.
	 */
	private void renegotiateRecordingRollback() {
		Log.d(TAG, String.format("Rolling back change to recording session (change was %s)",
				renegotiateRecording));
		switch (renegotiateRecording) {
		case enabling:
			recordingStop(false);
			break;
		default:
		}
		renegotiateRecording = RenegotiateRecordingState.none;
		Log.d(TAG, "Rolled back change to recording session");
	}
	
	public WebrtcImpl getSdkwebrtc() {
		return this.sdkwebrtc;
	}

	/**
	 * Looks up its entry by id on each event, so it follows the current map contents instead of
	 * holding a channel.
	 */
	private class DataChannelObserver implements DataChannel.Observer {
		private int id;
		
		public DataChannelObserver(int id) {
			this.id = id;
		}
		
		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			// Messages for an id that was removed, or that has no callbacks yet, are dropped after
			// logging.
			DataChannelInfo d = dataChannels.get(id);
			Log.d(TAG, String.format("DataChannel %d received %d bytes, binary %b",
					id, buffer.data.limit(), buffer.binary));
			if (d == null || d.callbacks == null) {
				return;
			}
			if (buffer.binary) {
				// Copied into a heap buffer flipped for reading; example: 5 received bytes give a
				// buffer with position 0 and limit 5. flip is called through Buffer so the call
				// binds to the Buffer method found on every Java and Android version.
				ByteBuffer data = ByteBuffer.allocate(buffer.data.limit());
				data.put(buffer.data);
				((Buffer) data).flip();
				d.callbacks.onMessage(data);
			} else {
				// Deep copy buffer as direct ByteBuffers from JNI
				// share their memory.
				ByteBuffer copy = ByteBuffer.allocate(buffer.data.limit());
				copy.put(buffer.data);
				((Buffer) copy).flip();
				// Text messages are decoded as UTF-8; bytes that do not decode cause the message
				// to be dropped.
				CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
				String data;
				try {
					data = decoder.decode(copy).toString();
				} catch (CharacterCodingException e) {
					Log.w(TAG, "Failed to decode string message from DataChannel", e);
					return;
				}
				d.callbacks.onMessage(data);
			}
		}

		@Override
		public void onBufferedAmountChange(long previousAmount) {
		}

		/**
		 * Only logs; the channel state is not stored.
		 */
		@Override
		public void onStateChange() {
			DataChannelInfo d = dataChannels.get(id);
			if (d != null && d.channel != null) {
				Log.d(TAG, String.format("DataChannel %d changed state to %s", id, d.channel.state().toString()));
			}
		}
		
	}

    /**
     * none means no renegotiation; local means we sent the re-INVITE; remote means we are
     * answering one.
     */
    public static enum ReInviteState { none, local, remote }
    /**
     * Recording change requested by the renegotiation in progress.
     */
    public static enum RenegotiateRecordingState { none, enabling, disabling }
}

/*
 * Bridges Java and the native SIP layer. Outgoing requests become tasks on the shared
 * WebsocketHandler executor. Query-style methods submit a Callable and block on Future.get(),
 * returning false, null or 0 if submission, execution or waiting fails. Command-style methods
 * submit a Runnable and return at once, logging only a rejected submission. Transport events run
 * the stored SipTransportCallbacks on the UI thread, new-INVITE and registration events go to the
 * WebrtcImpl singleton, and per-call events are passed straight to the given WebrtcSessionImpl, so
 * transportInitialise must run before transport events can reach any listener.
 */
package com.quaroro.acisionsdk.impl.sip;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quaroro.acisionsdk.impl.NetworkInterface;
import com.quaroro.acisionsdk.impl.websocket.WebsocketHandler;
import com.quaroro.acisionsdk.webrtc.WebrtcStreamConfiguration;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcImpl;
import com.quaroro.acisionsdk.webrtc.impl.WebrtcSessionImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds all messages sent and requests returned to/from the JNI whilst handling SIP.
 *
 */
public class SipHandler {

	private static final String TAG = "ASDK-SipHandler";
	/**
	 * Listener for transport state. It is set by transportInitialise and read on the UI thread
	 * each time a transport event is delivered; while it is null those events are only logged.
	 */
	private static SipTransportCallbacks callbacks;
	
	private static boolean retBool;
	/**
	 * Result slot for onOodReferHandler. The main thread writes it inside the posted task, and the
	 * waiting caller reads it only after re-acquiring the task's monitor, which orders the write
	 * before the read.
	 */
	private static long retLong;
	private static String retString;
	private static String[] retStringArray;

	/**
	 * Runs setupNDK with the endpoint name and the shared USER_AGENT on the executor and waits for
	 * it. Any cancellation, rejection, task failure or interrupt is logged and reported as false,
	 * so a false result does not say whether the native side refused or the executor failed.
	 */
	public static boolean setup(final String endpointName){
		boolean ret;
		try {
			Future<Boolean> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Boolean call() {
					return SipHandler.setupNDK(endpointName, NetworkInterface.USER_AGENT);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during setup", e);
			ret = false;
		}
		return ret;
	}

	public static boolean transportInitialise(final String url, SipTransportCallbacks callbacks){
		// The callbacks are stored before the native initialisation is queued, so a connect or
		// failure event raised by that initialisation already finds a listener. The stored
		// reference is replaced even when initialisation then fails and false is returned.
		SipHandler.callbacks = callbacks;
		boolean ret;
		try {
			Future<Boolean> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Boolean call() {
					return SipHandler.transportInitialiseNDK(url);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during transportInitialise", e);
			ret = false;
		}
		return ret;
	}

	/**
	 * Blocks until the native disconnect has run. Failures are only logged and nothing is
	 * returned, so the caller gets no sign of whether the teardown happened.
	 */
	public static void transportDisconnect(){
		try {
			Future<Void> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Void call() {
					SipHandler.transportDisconnectNDK();
					return null;
				}
			});
			future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during transportDisconnect", e);
		}
	}

	private static void onTransportFailedToConnect() {
		Log.d(TAG, "Transport failed to connect.");
		// The callback is posted to the UI thread instead of running on the calling thread. The
		// callbacks field is read when the posted task runs, not when it is posted, so a listener
		// swapped in between still gets the event.
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(callbacks != null){
					callbacks.onFailToConnect();
				}
			}
		});
	}
	/**
	 * Same UI-thread hand-off as onTransportFailedToConnect, ending in onConnect.
	 */
	private static void onTransportConnected() {
		Log.d(TAG, "Transport connected.");
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(callbacks != null){
					callbacks.onConnect();
				}
			}
		});
	}
	/**
	 * Same UI-thread hand-off again, ending in onReconnect.
	 */
	private static void onTransportReconnected() {
		Log.d(TAG, "Transport reconnected.");
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(callbacks != null){
					callbacks.onReconnect();
				}
			}
		});
	}
	/**
	 * Returns the native handle boxed as a Long, or null when the task could not be submitted, run
	 * or awaited, so callers that unbox the result must check for null first. Arguments reach
	 * setupIncomingNDK by position, so serverUrl, regId, appArn and ttl arrive there as realm,
	 * pnDeviceToken, pnTenantId and pnRegExpires.
	 */
	public static Long setupIncoming(
			final String from,
			final String to,
			final String regContact,
			final String username,
			final String password,
			final String serverUrl,
			final String contactForInviteReplies,
			final boolean supportsVoipPushNotifications,
			final String regId,
			final String appArn,
			final int ttl
	) {
		Long ret;
		try {
			Future<Long> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Long call() {
					return SipHandler.setupIncomingNDK(from, to, regContact, username, password, serverUrl, contactForInviteReplies, supportsVoipPushNotifications, regId, appArn, ttl);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during setupIncoming", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Fire-and-forget: the Future from submit is dropped, so an exception thrown by the native
	 * call inside the task is never observed, and only a rejected submission is logged. The other
	 * methods here that submit a Runnable and ignore the Future behave the same way.
	 */
	public static void endRegisterSession(final long regc){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.endRegisterSessionNDK(regc);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during endRegisterSession", e);
		}
	}
	/**
	 * Returns before the native unregister has run. The long that unregisterNDK returns is
	 * discarded, so completion and outcome are not visible to the caller.
	 */
	public static void unregister(final long regc){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.unregisterNDK(regc);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during endRegisterSession", e);
		}
	}
	/**
	 * Schedules handleEventsNDK to run repeatedly at a fixed rate, passing the native timeout as a
	 * seconds part and a milliseconds part. For example, initialDelay 0, period 20 and
	 * MILLISECONDS give runs at about 0, 20 and 40 ms. A run that outlasts the period delays the
	 * next run instead of overlapping it, and a run that throws suppresses all later runs. The
	 * returned ScheduledFuture is the handle for cancelling the polling; null means scheduling was
	 * rejected.
	 */
	public static ScheduledFuture startHandleEvents(final long timeout_sec_in, final long timeout_msec_in, final long initialDelay, final long period, final TimeUnit unit){
		ScheduledFuture t;
		try {
			t = WebsocketHandler.getExecutor().scheduleAtFixedRate(new Runnable() {
				public void run() {
					 handleEventsNDK(timeout_sec_in, timeout_msec_in);
				}
			}, initialDelay, period, unit);
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during handleEvents", e);
			t = null;
		}
		return t;
	}
	/**
	 * Queues the native release of the rdata handle and returns without waiting for it to happen.
	 */
	public static void freeRdata(final long rdata) {
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {

				public void run() {
					SipHandler.freeRdataNDK(rdata);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during freeRdata", e);
		}
	}
	/**
	 * New credentials take effect only once the queued native call has run; this method does not
	 * wait for that.
	 */
	public static void updateRegistrationCredentials(final long regc, final String username, final String password) {
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.updateRegistrationCredentialsNDK(regc, username, password);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during updateRegistrationCredentials", e);
		}
	}
	/**
	 * Unlike transportInitialise, this neither waits nor touches the stored callbacks, and the
	 * boolean that transportUpdateURLNDK returns is discarded.
	 */
	public static void transportUpdateURL(final String url){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.transportUpdateURLNDK(url);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during transportUpdateURL", e);
		}
	}
	/**
	 * Takes an invite handle where updateRegistrationCredentials takes a registration handle. Both
	 * are queued without waiting.
	 */
	public static void updateInviteRegistrationCredentials(final long invite, final String username, final String password) {
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.updateInviteRegistrationCredentialsNDK(invite, username, password);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during updateInviteRegistrationCredentials", e);
		}
	}

	private static void onNewInviteHandler(final long invite, final long rdata, final boolean referAllowed, final boolean tDialogSupported) {
		// The native invite and rdata handles and the two flags are captured as finals, so the
		// UI-thread task sees the values this call received. The caller returns before WebrtcImpl
		// has processed the invite.
		Log.d(TAG, String.format("Java New Invite %b %b", referAllowed, tDialogSupported));
		WebsocketHandler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebrtcImpl.getInstance().newInviteHandler(invite, rdata, referAllowed, tDialogSupported);
			}
		});
	}
	private static void onRegisteredHandler(final boolean success, final int status, final String contact){
		// Passes the success flag, status code and contact to WebrtcImpl on the UI thread. The
		// registration is not handled yet when this method returns.
		Log.d(TAG, String.format("Java Registered Handler. %b %d %s", success, status, contact));
		WebsocketHandler.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				WebrtcImpl.getInstance().registeredHandler(success, status, contact);
			}
		});
	}

	// Runs the lookup for dialogId on the main thread and blocks until it has finished.
	private static long onOodReferHandler(final String dialogId){
		Log.d(TAG, String.format("Java Ood Refer Handler. %s", dialogId));
		// Inside run, this is the Runnable itself, the same object the caller locks below, so the
		// task's own monitor serves as the completion signal.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				retLong = WebrtcImpl.getInstance().ood_refer_handler(dialogId);
				synchronized (this) {
					this.notify();
				}
			}
		};

		// The caller takes the task's lock before posting, and run needs that same lock to notify.
		// Because wait releases the lock, the notify can only happen once the caller is already
		// waiting, so no wake-up is lost between post and wait.
		synchronized (task){
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(task);
			try {
				// Must not be called on the main thread, because the main looper has to run the
				// posted task while this thread waits.
				task.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return retLong;
	}

	// Sends a response with the given status to the INVITE.
	public static void inviteResponse (final long invite, final long rdata, final int status, final String sdp, final SipCustomHeader[] customHeaders){
		// Returns as soon as the response is queued. The status code, SDP text and SipCustomHeader
		// array go to the native side unchanged.
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.inviteResponseNDK(invite, rdata, status, sdp, customHeaders);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during inviteResponse", e);
		}
	}

	/**
	 * Yields a native long handle, not SDP text. 0 stands for any executor or task failure.
	 */
	public static long getRemoteSdp (final long rdata){
		long ret;
		try {
			Future<Long> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Long call() {
					return getRemoteSdpNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during getRemoteSdp", e);
			ret = 0;
		}
		return ret;
	}

	/**
	 * Blocking read of a string from the rdata handle. null means the executor step failed.
	 */
	public static String rDataFrom (final long rdata){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return rDataFromNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during rDataFrom", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Same blocking pattern as rDataFrom, using rDataToNDK.
	 */
	public static String rDataTo (final long rdata){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return rDataToNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during rDataFrom", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Turns a native SDP handle into text by blocking on the executor. null means the task could
	 * not be run or awaited.
	 */
	public static String sdpGet (final long sdp){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return sdpGetNDK(sdp);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during sdpGet", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * A null result means failure at the executor level, so callers should keep it apart from an
	 * empty array.
	 */
	public static String[] getCustomHeaders(final long rdata){
		String[] ret;
		try {
			Future<String[]> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String[] call() {
					return getCustomHeadersNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during getCustomHeaders", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Same blocking pattern and null-on-failure rule as getCustomHeaders.
	 */
	public static String[] getContactParams(final long rdata){
		String[] ret;
		try {
			Future<String[]> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String[] call() {
					return getContactParamsNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during getContactParams", e);
			ret = null;
		}
		return ret;
	}

	public static String getContactURI(final long rdata){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return getContactURINDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during getContactURI", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Blocking lookup of the call id from an invite handle, not an rdata handle. null on failure.
	 */
	public static String getCallId(final long invite){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return getCallIdNDK(invite);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during getCallId", e);
			ret = null;
		}
		return ret;
	}

	/**
	 * Same blocking String[] pattern as getCustomHeaders, using rDataFeatureTagsNDK.
	 */
	public static String[] rDataFeatureTags(final long rdata){
		String[] ret;
		try {
			Future<String[]> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String[] call() {
					return rDataFeatureTagsNDK(rdata);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during rDataFeatureTags", e);
			ret = null;
		}
		return ret;
	}

	public static void storeInviteDetails(final long invite, final SipInviteDetails invite_details_in){
		try {
		// Java passes the details object itself, not a copy, and the native call runs later on the
		// executor thread, so field changes made after this returns may or may not be seen.
		WebsocketHandler.getExecutor().submit(new Runnable() {
			public void run() {
				SipHandler.storeInviteDetailsNDK(invite, invite_details_in);
			}
		});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during storeInviteDetails", e);
		}
	}
	/**
	 * Blocks until the native side returns an invite handle. 0 means the task could not be
	 * submitted, run or awaited.
	 */
	public static long inviteCreate(final SipInviteDetails invite_details_in){
		long ret;
		try {
			Future<Long> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Long call() {
					return inviteCreateNDK(invite_details_in);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during inviteCreate", e);
			ret = 0;
		}
		return ret;
	}
	/**
	 * Sends SDP text and four flags, video and audio in each direction, to the native side and
	 * returns its text result. null means the executor task failed, and the input is not returned
	 * in its place.
	 */
	public static String sdpModifyStreamConfig(final String input, final boolean videoIn, final boolean videoOut, final boolean audioIn, final boolean audioOut){
		String ret;
		try {
			Future<String> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public String call() {
					return sdpModifyStreamConfigNDK(input, videoIn, videoOut, audioIn, audioOut);
				}
			});
			ret = future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during sdpModifyStreamConfig", e);
			ret = null;
		}
		return ret;
	}
	/**
	 * Waits for the native call to finish even though nothing is returned, so by the time this
	 * returns the native side is done with config.
	 */
	public static void sdpStreamConfig(final long sdp, final WebrtcStreamConfiguration config){
		try {
			Future<Void> future = WebsocketHandler.getExecutor().submit(new Callable() {
				public Void call() {
					SipHandler.sdpStreamConfigNDK(sdp, config);
					return null;
				}
			});
			future.get();
		} catch (CancellationException | RejectedExecutionException | ExecutionException | InterruptedException e) {
			Log.e(TAG, "Exception during sdpStreamConfig", e);
		}
	}
	/**
	 * Queues the end of the invite with a numeric code and reason text, then returns at once.
	 */
	public static void inviteEnd(final long invite, final int code, final String text){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.inviteEndNDK(invite, code, text);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during inviteEnd", e);
		}
	}
	// CALLBACKS
	public static void onConnecting(final WebrtcSessionImpl session, final long inv) {
		// Unlike the transport, invite and registration handlers above, these session callbacks
		// run synchronously on whichever thread calls them, with no UI-thread hop. Each one only
		// logs and forwards to the matching onSip method of the given session.
		Log.d(TAG, "SipHandler got onConnecting");
		session.onSipConnecting(inv);
	}
	public static void onProvisional(final WebrtcSessionImpl session, final long inv) {
		Log.d(TAG, "SipHandler got onProvisional");
		session.onSipProvisional(inv);
	}
	public static void onConnected(final WebrtcSessionImpl session, final long inv, final long rdata, final String dialogId){
		Log.d(TAG, "SipHandler got onConnected");
		session.onSipConnected(inv, rdata, dialogId);
	}
	public static void onDisconnected(final WebrtcSessionImpl session, final long inv, final int cause, final String dialogId){
		Log.d(TAG, "SipHandler got onDisconnected");
		session.onSipDisconnected(inv, cause, dialogId);
	}
	public static void onMediaUpdate(final WebrtcSessionImpl session, final long inv, final boolean success, final long local, final long remote){
		Log.d(TAG, "SipHandler got onMediaUpdate");
		session.onSipMediaUpdate(inv, success, local, remote);
	}
	public static void onRxReinvite(final WebrtcSessionImpl session, final long inv, final long offer, final long rdata){
		Log.d(TAG, "SipHandler got onRxReinvite");
		session.onSipRxReinvite(inv, offer, rdata);
	}
	public static void onReinviteResult(final WebrtcSessionImpl session, final long inv, final int cause){
		Log.d(TAG, "SipHandler got onReinviteResult");
		session.onSipReinviteResult(inv, cause);
	}
	/**
	 * The evSub handle and transfer target are passed on unchanged; the session receives no invite
	 * handle here.
	 */
	public static void onTransferRequest(final WebrtcSessionImpl session, final long evSub, final String transferTo){
		Log.d(TAG, "SipHandler got onTransferRequest");
		session.onSipTransferRequest(evSub, transferTo);
	}
	public static void onTransferAccepted(final WebrtcSessionImpl session){
		Log.d(TAG, "SipHandler got onTransferAccepted");
		session.onSipTransferAccepted();
	}

	public static void onTransferRejected(final WebrtcSessionImpl session){
		Log.d(TAG, "SipHandler got onTransferRejected");
		session.onSipTransferRejected();
	}
	public static void onTransferFailed(final WebrtcSessionImpl session){
		Log.d(TAG, "SipHandler got onTransferFailed");
		session.onSipTransferFailed();
	}
	public static void onTransferSuccess(final WebrtcSessionImpl session){
		Log.d(TAG, "SipHandler got onTransferSuccess");
		session.onSipTransferSuccess();
	}
	public static void onTransferAttemptEnded(final WebrtcSessionImpl session){
		Log.d(TAG, "SipHandler got onTransferAttemptEnded");
		session.onSipTransferAttemptEnded();
	}
	public static void onRedirect(final WebrtcSessionImpl session, final long inv, final String target){
		Log.d(TAG, "SipHandler got onRedirect");
		session.onSipRedirect(inv, target);
	}
	/**
	 * Queued without waiting; the details object is read by native code later on the executor
	 * thread, as with storeInviteDetails.
	 */
	public static void reinvite(final long invite, final SipInviteDetails invite_details_in){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.reinviteNDK(invite, invite_details_in);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during reinvite", e);
		}
	}
	/**
	 * Passes the existing invite handle, a destination string and a details object to native code
	 * without waiting for the transfer to start.
	 */
	public static void initiateCallTransfer(final long invite, final String dest, final SipInviteDetails invite_details_in){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.initiateCallTransferNDK(invite, dest, invite_details_in);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during initiateCallTransfer", e);
		}
	}
	/**
	 * transferProgress, transferSuccess and transferFailed share one shape. Each takes an ev_sub
	 * handle and an int status, queues the native call and returns immediately.
	 */
	public static void transferProgress(final long ev_sub, final int status){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.transferProgressNDK(ev_sub, status);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during transferProgress", e);
		}
	}
	public static void transferSuccess(final long ev_sub, final int status){
		try {
		WebsocketHandler.getExecutor().submit(new Runnable() {
			public void run() {
				SipHandler.transferSuccessNDK(ev_sub, status);
			}
		});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during transferSuccess", e);
		}
	}
	public static void transferFailed(final long ev_sub, final int status){
		try {
			WebsocketHandler.getExecutor().submit(new Runnable() {
				public void run() {
					SipHandler.transferFailedNDK(ev_sub, status);
				}
			});
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Exception during transferFailed", e);
		}
	}
	/**
	 * Calls native code directly on the caller's thread rather than through the executor, so it is
	 * not ordered with tasks already queued there.
	 */
	public static void deleteSessionGlobalReference(final long invite){
		deleteSessionGlobalReferenceNDK(invite);
	}
	public static native void deleteSessionGlobalReferenceNDK(final long invite);

    /**
     * setup passes the endpoint name as serviceDomain.
     */
    private static native boolean setupNDK(String serviceDomain, String userAgent);

	private static native boolean transportInitialiseNDK(String proxyHost);

	private static native boolean transportUpdateURLNDK(String proxyHost);

	private static native void transportDisconnectNDK();

	private static native long setupIncomingNDK(
			final String from,
			final String to,
			final String regContact,
			final String username,
			final String password,
			final String realm,
			final String contactForInviteReplies,
			boolean supportsVoipPushNotifications,
			final String pnDeviceToken,
			final String pnTenantId,
			final int pnRegExpires
	);

	private static native void updateRegistrationCredentialsNDK(final long regc, final String username, final String password);
	private static native void updateInviteRegistrationCredentialsNDK(final long regc, final String username, final String password);
	public native static void storeInviteDetailsNDK(final long invite, final SipInviteDetails invite_details);
	public native static long inviteCreateNDK(final SipInviteDetails invite_details);
	/**
	 * Receives the seconds and milliseconds timeout pair on every scheduled run started by
	 * startHandleEvents.
	 */
	private static native void handleEventsNDK(final long timeout_sec_in, final long timeout_msec_in);
	/**
	 * Both this and unregisterNDK return a long that their Java wrappers discard.
	 */
	private static native long endRegisterSessionNDK(final long regc);
	private static native long unregisterNDK(final long regc);
	private static native void freeRdataNDK(long rdata);
	public native static void inviteResponseNDK(final long invite, final long rdata, final int status_code, final String localSdp, final SipCustomHeader[] customHeaders);
	public native static long getRemoteSdpNDK(final long rdata);
	private native static String rDataFromNDK(final long rdata);
	private native static String rDataToNDK(final long rdata);
	public native static String sdpGetNDK(final long sdp);
	public native static String[] getCustomHeadersNDK(final long rdata);
	public native static String[] getContactParamsNDK(final long rdata);
	public native static String getContactURINDK(final long rdata);
	public native static String getCallIdNDK(final long invite);
	public native static String[] rDataFeatureTagsNDK(final long rdata);
	public native static String sdpModifyStreamConfigNDK(final String sdpStr, final boolean videoIn, final boolean videoOut, final boolean audioIn, final boolean audioOut);
	public native static void sdpStreamConfigNDK(final long sdp, final WebrtcStreamConfiguration streamConfig);
	public native static void inviteEndNDK(final long invite, final int code, final String text);
	public native static void reinviteNDK(final long invite, final SipInviteDetails invite_details);
	public native static void initiateCallTransferNDK(final long invite, final String dest, final SipInviteDetails invite_details);
	public native static void transferProgressNDK(final long ev_sub, final int status);
	public native static void transferSuccessNDK(final long ev_sub, final int status);
	public native static void transferFailedNDK(final long ev_sub, final int status);
}

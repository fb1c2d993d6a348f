/*
 * Wraps a remote recording service that is reached over RPC. The constructor resolves the service
 * address, preferring the SDK configuration over the server configuration, and marks recording
 * enabled only when an address is found. Each operation builds a JSON request, sends it through an
 * RpcClient and passes the outcome to a small callback interface. createRecordingSession gets a
 * client for the service address and returns it with the session id and bridge SDP; endpoint
 * updates, metadata updates and stop are then sent on that client with that id. An encoding
 * failure reports an error at once without sending anything, and a reply that lacks the expected
 * fields is reported as a decode error.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import android.util.Log;

import com.quaroro.acisionsdk.QuaroroSdkConfiguration;
import com.quaroro.acisionsdk.rpc.impl.Rpc;
import com.quaroro.acisionsdk.rpc.impl.RpcClient;
import com.quaroro.acisionsdk.rpc.impl.RpcJsonCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class Recording {
  private String TAG = "ASDK-Recording";
  private String serviceAddress;
  private Rpc rpc;
  /**
   * True only when an address was resolved from either source; it is set once here and never
   * changed by this class.
   */
  public Boolean enabled;

  public Recording(QuaroroSdkConfiguration config, JSONObject serverConfiguration, Rpc rpc) {
    serviceAddress = config.getRecordingAddress();
    if (serviceAddress == null) {
      // With a null fallback, an absent key yields null, so the check below covers the case where
      // both sources lack an address.
      serviceAddress = serverConfiguration.optString("recordingAddress", null);
    }
    if (serviceAddress == null) {
      enabled = false;
      Log.d(TAG, "Recording address not configured");
    } else {
      Log.d(TAG, "Recording service address set to " + serviceAddress);
      enabled = true;
      // rpc is assigned only in this branch, so it stays null while recording is disabled.
      this.rpc = rpc;
    }
  }

  interface CreateSessionCallback {
    void onSuccess(RpcClient sessionClient, String sessionId, String bridgeSdp);
    void onError(String error);
  }

  /**
   * preferLocalSdp sets sdpSource to "local" or "remote", and offererIsLocal sets sdpType to
   * "offer" or "answer". callId and timeout are optional: putOpt skips null values, so they are
   * left out of the request when null.
   */
  void createRecordingSession(
    String localAddress,
    String remoteAddress,
    boolean preferLocalSdp,
    boolean offererIsLocal,
    String endpointSdp,
    String callId,
    Integer timeout,
    CreateSessionCallback callback
  ) {
    // The client obtained here is handed to onSuccess, so the caller can send later session calls
    // over the same client.
    final RpcClient client = rpc.getClientForAddress(serviceAddress, "recording", null);

    // Build set of parameters
    JSONObject data = new JSONObject();
    try {
      data.put("localAddress", localAddress);
      data.put("remoteAddress", remoteAddress);
      data.put("sdpSource", preferLocalSdp ? "local" : "remote");
      data.put("endpointSdp", endpointSdp);
      data.put("sdpType", offererIsLocal ? "offer" : "answer");
      data.putOpt("callId", callId);
      data.putOpt("timeout", timeout);
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to encode recording request data", ex);
      callback.onError("Failed to encode recording request data");
      return;
    }

    // A success reply must contain both bridgeSdp and id; if either is missing, getString throws
    // and the success is reported through onError instead.
    client.call("createSession", data, new RpcJsonCallbacks() {
      @Override
      public void onSuccess(JSONObject result) {
        try {
          String bridgeSdp = result.getString("bridgeSdp");
          String sessionId = result.getString("id");
          callback.onSuccess(client, sessionId, bridgeSdp);
        } catch (JSONException ex) {
          Log.e(TAG, "Failed to decode recording result data", ex);
          callback.onError("Failed to decode recording result data");
        }
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }

  interface UpdateEndpointCallback {
    void onSuccess(String bridgeSdp);
    void onError(String error);
  }

  /**
   * Sends a new endpoint SDP and address for an existing session, using the client and id returned
   * at creation; the reply must carry a new bridgeSdp.
   */
  void updateSessionEndpoint(
    RpcClient sessionClient,
    String sessionId,
    String remoteAddress,
    boolean offererIsLocal,
    String endpointSdp,
    UpdateEndpointCallback callback
  ) {
    JSONObject data = new JSONObject();
    try {
      data.put("id", sessionId);
      data.put("address", remoteAddress);
      data.put("endpointSdp", endpointSdp);
      data.put("sdpType", offererIsLocal ? "offer" : "answer");
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to encode recording request data", ex);
      callback.onError("Failed to encode recording request data");
      return;
    }

    sessionClient.call("updateSession", data, new RpcJsonCallbacks() {
      @Override
      public void onSuccess(JSONObject result) {
        try {
          String bridgeSdp = result.getString("bridgeSdp");
          callback.onSuccess(bridgeSdp);
        } catch (JSONException ex) {
          Log.e(TAG, "Failed to decode recording result data", ex);
          callback.onError("Failed to decode recording result data");
        }
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }

  interface UpdateMetadataCallback {
    void onSuccess();
    void onError(String error);
  }

  /**
   * Attaches a callId to an existing session; any success reply is accepted without reading its
   * body.
   */
  void updateSessionMetadata(
    RpcClient sessionClient,
    String sessionId,
    String callId,
    UpdateMetadataCallback callback
  ) {
    JSONObject data = new JSONObject();
    try {
      data.put("id", sessionId);
      data.put("callId", callId);
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to encode recording request data", ex);
      callback.onError("Failed to encode recording request data");
      return;
    }

    sessionClient.call("updateMetadata", data, new RpcJsonCallbacks() {
      @Override
      public void onSuccess(JSONObject result) {
        callback.onSuccess();
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }

  interface StopSessionCallback {
    void onSuccess();
    void onError(String error);
  }

  /**
   * Ends the session through the endSession method; the reply body is ignored.
   */
  void stopSession(
    RpcClient sessionClient,
    String sessionId,
    StopSessionCallback callback
  ) {
    JSONObject data = new JSONObject();
    try {
      data.put("id", sessionId);
    } catch (JSONException ex) {
      Log.e(TAG, "Failed to encode recording request data", ex);
      callback.onError("Failed to encode recording request data");
      return;
    }

    sessionClient.call("endSession", data, new RpcJsonCallbacks() {
      @Override
      public void onSuccess(JSONObject result) {
        callback.onSuccess();
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }

  /**
   * Builds a recording client for the given address, or for the configured service address when
   * address is null.
   */
  RpcClient createRPCClient(String address) {
    String addr = address == null ? serviceAddress : address;
    return rpc.getClientForAddress(addr, "recording", null);
  }
}

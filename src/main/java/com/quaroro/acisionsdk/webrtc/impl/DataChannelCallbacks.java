/*
 * Receives data-channel messages as text or binary; both handlers do nothing by default.
 */
package com.quaroro.acisionsdk.webrtc.impl;

import java.nio.ByteBuffer;

public abstract class DataChannelCallbacks {
  public void onMessage(String data) {}
  public void onMessage(ByteBuffer data) {}
}

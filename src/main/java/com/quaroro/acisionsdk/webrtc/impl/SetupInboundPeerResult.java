/*
 * Asynchronous callback reporting only whether inbound peer setup succeeded.
 */
package com.quaroro.acisionsdk.webrtc.impl;

interface SetupInboundPeerResult {
  void result(boolean success);
}

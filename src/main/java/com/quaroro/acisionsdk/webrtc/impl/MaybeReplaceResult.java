/*
 * Asynchronous outcome carrying either a resulting SDP string or an error message.
 */
package com.quaroro.acisionsdk.webrtc.impl;

interface MaybeReplaceResult {
  void success(String sdp);
  void error(String error);
}

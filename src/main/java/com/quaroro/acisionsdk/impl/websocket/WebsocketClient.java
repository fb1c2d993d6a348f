/*
 * Holds per-socket state for one native client ID: a queue of outgoing text messages, and a byte
 * buffer that gathers the fragments of one incoming message until it is complete.
 */
package com.quaroro.acisionsdk.impl.websocket;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class WebsocketClient {
    private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");

    private long clientID = 0L;
    public WebsocketCallbacks callbacks;

    /**
     * First in, first out: send appends, sendRemoveFromFront takes the oldest, and sendAddToFront
     * puts a message back ahead of the rest.
     */
    List<String> sendQueue = Collections.synchronizedList(new ArrayList<String>());
    private byte[] partialReceive = new byte[0];

    public WebsocketClient(long clientID, WebsocketCallbacks callbacks) {
        this.clientID = clientID;
        this.callbacks = callbacks;
    }

    public long getClientID() {
        return clientID;
    }

    public void send(String message) {
        sendQueue.add(message);
    }

    public void sendAddToFront(String message) { sendQueue.add(0, message); }

    public String sendRemoveFromFront() { return sendQueue.size() < 1 ? null : sendQueue.remove(0); }

    public int sendQueueSize() { return sendQueue.size(); }

    /**
     * Grows the buffer and appends the fragment, so fragments of 5 and 3 bytes give an 8-byte
     * buffer.
     */
    public void receieveAdd(byte[] buffer) {
        int oldLength = partialReceive.length;
        partialReceive = Arrays.copyOf(partialReceive, oldLength + buffer.length);
        System.arraycopy(buffer, 0, partialReceive, oldLength, buffer.length);
    }

    /**
     * Decodes the whole buffer at once, so a multibyte UTF-8 character that was split across
     * fragments still decodes correctly.
     */
    public String receiveGet() {
        return new String(partialReceive, CHARSET_UTF8);
    }

    public void receiveClear() {
        partialReceive = new byte[0];
    }
}

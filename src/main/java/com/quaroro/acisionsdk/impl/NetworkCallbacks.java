/*
 * Per-request result handler for sendRequestToPath; on REST success the Location header is stored
 * before onSendSuccess runs.
 */
package com.quaroro.acisionsdk.impl;

public abstract class NetworkCallbacks {
    protected String location=null;
    public void setLocation(String location) { this.location=location; }
    public abstract void onSendSuccess(Object result);
    public abstract void onSendError(String error, String errorDetails);
}

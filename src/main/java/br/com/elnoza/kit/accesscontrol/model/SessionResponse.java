/*
 * Result of a session request, read from the response JSON by Gson in
 * AccessControlClient.requestSession; the setters also allow building one by hand.
 */
package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

public class SessionResponse {
    /**
     * Both fields keep their JSON names through SerializedName, so renaming the Java fields does
     * not change the wire format.
     */
    @SerializedName("celula")
    private String celula = null;
    @SerializedName("sessionId")
    private String sessionId = null;

    public String getCelula() {
        return celula;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setCelula(String value) {
        this.celula = value;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class SessionResponse {\n");
        sb.append("  sessionId: ").append(sessionId).append("\n");
        sb.append("  celula: ").append(celula).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

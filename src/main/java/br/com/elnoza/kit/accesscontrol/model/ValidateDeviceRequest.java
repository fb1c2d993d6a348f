/*
 * Body of the device-validation POST, pairing a session id with a password; Gson writes it to JSON
 * when the client sends it.
 */
package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

public class ValidateDeviceRequest {
    @SerializedName("sessionId")
    private String sessionId = null;

    /**
     * The Java name differs from the wire name, so the password goes out as the JSON member
     * "senha".
     */
    @SerializedName("senha")
    private String password = null;

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ValidaDispositoRequest {\n");
        sb.append("  sessionId: ").append(sessionId).append("\n");
        sb.append("  senha: ").append(password).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Reply of the device-validation call; Gson sets message from the JSON member of the same name and
 * leaves it null when the server sends none.
 */
package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

public class ValidateDeviceResponse {
    @SerializedName("message")
    private String message = null;

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ValidaDispositoResponse {\n");
        sb.append("  mensage: ").append(message).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

/*
 * Holds one text field that Gson fills from the JSON "message" property.
 */
package br.com.elnoza.kit;

import com.google.gson.annotations.SerializedName;

public class ApiMessage {

    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }
}

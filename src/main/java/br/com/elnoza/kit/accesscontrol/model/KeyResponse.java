/*
 * Holds the key returned by the public-key lookup; Gson fills the field by reflection from the
 * JSON member "key", and it stays null if that member is absent.
 */
package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

public class KeyResponse {
    @SerializedName("key")
    private String key = null;

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class KeyResponse {\n");
        sb.append("  key: ").append(key).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

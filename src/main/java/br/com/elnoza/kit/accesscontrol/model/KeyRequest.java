/*
 * JSON body for the key upload, filled through setters and serialized by Gson when
 * AccessControlClient.sendPrivateKey posts it.
 */
package br.com.elnoza.kit.accesscontrol.model;

import com.google.gson.annotations.SerializedName;

public class KeyRequest {
    /**
     * A field left null is left out of the JSON, since Gson skips null fields by default.
     */
    @SerializedName("id")
    private String id = null;
    @SerializedName("key")
    private String key = null;

    public void setId(String value) {
        this.id = value;
    }

    public void setKey(String value) {
        this.key = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class KeyRequest {\n");
        sb.append("  id: ").append(id).append("\n");
        sb.append("  key: ").append(key).append("\n");
        sb.append("}\n");
        return sb.toString();
    }
}

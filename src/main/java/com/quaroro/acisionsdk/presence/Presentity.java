package com.quaroro.acisionsdk.presence;

import java.util.Map;

/**
 * The presence of one user, or of one of its devices, with its fields.
 */
public class Presentity {
    private final String user;
    private final String device;
    private final Map<String, String> fields;

    /**
     * @param user User address
     * @param device Device address, or null for the user as a whole
     * @param fields Presence fields
     */
    public Presentity(String user, String device, Map<String, String> fields) {
        this.user = user;
        this.device = device;
        this.fields = fields;
    }

    public String getUser() {
        return user;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}

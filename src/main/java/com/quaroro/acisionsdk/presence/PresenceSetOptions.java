package com.quaroro.acisionsdk.presence;

/**
 * Options for setting the own presentity: a time-to-live in seconds (null for the server's
 * default) and whether the SDK keeps refreshing the fields before they expire.
 */
public class PresenceSetOptions {
    private final Integer ttl;
    private final boolean refresh;

    public PresenceSetOptions(Integer ttl, boolean refresh) {
        this.ttl = ttl;
        this.refresh = refresh;
    }

    public Integer getTtl() {
        return ttl;
    }

    public boolean getRefresh() {
        return refresh;
    }
}

// Small working replacement for Apache Harmony's repackaged javax.security.sasl.RealmCallback:
// asks a CallbackHandler for the realm; a standard javax Callback so the SDK's handler gets it.
package org.apache.harmony.javax.security.sasl;

import javax.security.auth.callback.Callback;

public class RealmCallback implements Callback {

    private final String prompt;
    private String text;

    public RealmCallback(String prompt) {
        this.prompt = prompt;
    }

    public void setText(String text) {
        this.text = text;
    }
}

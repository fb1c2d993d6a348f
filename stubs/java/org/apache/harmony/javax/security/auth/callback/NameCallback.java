// Small working replacement for Apache Harmony's repackaged javax.security.auth.callback.NameCallback:
// asks a CallbackHandler for the user name; a standard javax Callback so the SDK's handler gets it.
package org.apache.harmony.javax.security.auth.callback;

import javax.security.auth.callback.Callback;

public class NameCallback implements Callback {

    private final String prompt;
    private String name;

    public NameCallback(String prompt) {
        this.prompt = prompt;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

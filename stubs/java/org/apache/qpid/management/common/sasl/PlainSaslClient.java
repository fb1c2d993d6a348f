// Small working replacement for Apache Qpid's PlainSaslClient, typed as the Harmony SaslClient the
// SDK uses: the RFC 4616 PLAIN mechanism, "authzid NUL authcid NUL passwd" in UTF-8, with the
// user name and password asked from the CallbackHandler.
package org.apache.qpid.management.common.sasl;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class PlainSaslClient implements SaslClient {

    private final String authorizationId;
    private final CallbackHandler cbh;
    private boolean completed;

    /**
     * Unlike Qpid's client, which asks the handler for the name and password here and throws a
     * SaslException if either is missing, this stub asks only in evaluateChallenge and sends a
     * missing password as empty.
     */
    public PlainSaslClient(String authorizationId, CallbackHandler cbh) throws SaslException {
        this.authorizationId = authorizationId;
        this.cbh = cbh;
    }

    public String getMechanismName() {
        return "PLAIN";
    }

    public boolean hasInitialResponse() {
        return true;
    }

    /** Answers with the single PLAIN message; the challenge (empty for PLAIN) is not read. */
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if (completed) {
            throw new IllegalStateException("PLAIN: authentication already completed");
        }
        NameCallback name = new NameCallback("PLAIN authentication id: ");
        PasswordCallback password = new PasswordCallback("PLAIN password: ", false);
        try {
            cbh.handle(new Callback[]{name, password});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new SaslException("PLAIN: cannot get the credentials", e);
        }
        if (name.getName() == null) {
            throw new SaslException("PLAIN: no authentication id");
        }
        char[] pw = password.getPassword();
        password.clearPassword();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (authorizationId != null) {
            out.write(utf8(authorizationId), 0, utf8(authorizationId).length);
        }
        out.write(0);
        byte[] user = utf8(name.getName());
        out.write(user, 0, user.length);
        out.write(0);
        byte[] pass = utf8(pw == null ? "" : new String(pw));
        out.write(pass, 0, pass.length);
        completed = true;
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public boolean isComplete() {
        return completed;
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        throw new IllegalStateException("PLAIN: no security layer");
    }

    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        throw new IllegalStateException("PLAIN: no security layer");
    }

    public Object getNegotiatedProperty(String propName) {
        if (!completed) {
            throw new IllegalStateException("PLAIN: authentication not completed");
        }
        return null;
    }

    public void dispose() throws SaslException {
    }
}

package com.quaroro.acisionsdk.authentication.impl;

import org.apache.harmony.javax.security.sasl.SaslClient;
import org.apache.harmony.javax.security.sasl.SaslException;

/**
 * SASL client for the X-QUARORO-OAUTH mechanism. Its messages are JSON documents: the initial
 * response is the credentials JSON (username with auth code or access token) and a challenge is
 * JSON carrying immediateUrl and interactiveUrl, which Authenticate reads. Both pass through
 * unchanged; the server decides the outcome, so the client never completes by itself.
 */
public class XQuaroroOAuthSaslClient implements SaslClient {

    public XQuaroroOAuthSaslClient() throws SaslException {
    }

    @Override
    public String getMechanismName() {
        return "X-QUARORO-OAUTH";
    }

    @Override
    public boolean hasInitialResponse() {
        return true;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        if (challenge == null) {
            throw new SaslException("X-QUARORO-OAUTH needs a JSON message");
        }
        return challenge;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
        throw new IllegalStateException("X-QUARORO-OAUTH has no security layer");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
        throw new IllegalStateException("X-QUARORO-OAUTH has no security layer");
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        return null;
    }

    @Override
    public void dispose() throws SaslException {
    }
}

// Small working replacement for Apache Harmony's SASL client interface as repackaged for Android
// (org.apache.harmony.javax.security.sasl); same members as javax.security.sasl.SaslClient.
package org.apache.harmony.javax.security.sasl;

public interface SaslClient {

    String getMechanismName();

    boolean hasInitialResponse();

    byte[] evaluateChallenge(byte[] challenge) throws SaslException;

    boolean isComplete();

    byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

    byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

    Object getNegotiatedProperty(String propName);

    void dispose() throws SaslException;
}
